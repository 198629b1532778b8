/*
 * Flattens a JSON object string into a sorted key=value list joined by ampersands. Top-level keys
 * are sorted, string values are used as is, nested objects are flattened recursively, and arrays
 * of objects become their own sorted k=v pairs joined by ampersands.
 */
package cn.telvotec.mobile.opensdk.core.common;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：JSON数据格式化
 */

public class JsonFormatter {
    public static final String PAIR_SEPARATOR = "&";
    public static final String KV_SEPARATOR = "=";


    public static String formatKeyValues(String jsonStr) {
        String format = "";
        String value = "";
        // Null or empty input, and input that fails to parse as JSON, both give an empty string.
        if (jsonStr == null || jsonStr.length() <= 0) return format;
        StringBuilder formatParamsSb = new StringBuilder();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // 节点由小到大排列排列
            Iterator ite = jsonObject.keys();
            List<String> list = new ArrayList<String>();
            while (ite.hasNext()) {
                list.add((String) ite.next());
            }
            Collections.sort(list);

            int index = 0;
            List<String> jsonArrayParamList = new ArrayList<String>();
            StringBuilder jsonArrayParamSb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                String key = list.get(i);
                Object object = jsonObject.get(key);
                // JSONObject.get never yields Java null for a present key; a JSON null arrives as
                // JSONObject.NULL and, being neither an array, an object nor a string, reaches the
                // unsupported-type branch.
                if (object == null) continue;
                if (object instanceof JSONArray) {
                    // The list and builder are shared across keys, so they are reset for each
                    // array.
                    jsonArrayParamList.clear();
                    jsonArrayParamSb.delete(0, jsonArrayParamSb.length());
                    JSONArray jsonArray = (JSONArray) object;
                    for (int index2 = 0, len2 = jsonArray.length(); index2 < len2; index2++) {
                        // Every array element must be a JSONObject; otherwise getJSONObject throws
                        // JSONException and the whole result becomes an empty string.
                        JSONObject tmpObject = jsonArray.getJSONObject(index2);
                        Iterator ite2 = tmpObject.keys();
                        while (ite2.hasNext()) {
                            String tmpKey = (String) ite2.next();
                            String tmpValue = tmpObject.getString(tmpKey);
                            if (!TextUtils.isEmpty(tmpKey) && !TextUtils.isEmpty(tmpValue)) {
                                // 排除为空的项目
                                jsonArrayParamList.add(tmpKey + KV_SEPARATOR + tmpValue);
                            }
                        }
                    }

                    // Pairs are sorted as whole strings, so name=jack sorts before name=lucy, and
                    // pairs from different elements interleave.
                    Collections.sort(jsonArrayParamList);
                    // 拼装成格式化的参数
                    for (int index2 = 0; index2 < jsonArrayParamList.size(); index2++) {
                        if (index2 == jsonArrayParamList.size() - 1) {
                            jsonArrayParamSb.append(jsonArrayParamList.get(index2));
                        } else {
                            jsonArrayParamSb.append(jsonArrayParamList.get(index2)).append(PAIR_SEPARATOR);
                        }
                    }
                    value = jsonArrayParamSb.toString();
                } else if (object instanceof JSONObject) {
                    // Nested objects are flattened recursively without escaping, so
                    // {"a":{"y":"2","x":"1"}} yields a=x=1&y=2.
                    value = formatKeyValues(object.toString());
                } else if (object instanceof String) {
                    value = (String) object;
                } else {
                    // Numbers and booleans are rejected with IllegalArgumentException, which is
                    // not caught here and reaches the caller.
                    throw new IllegalArgumentException("unsupported param type");
                }
                // Keys whose value comes out empty are skipped, and index counts only emitted
                // pairs, so no leading or doubled separator appears.
                if (!value.equals("")) {
                    if (index != 0) { // 如果不是第一个key&总需要加上
                        formatParamsSb.append(PAIR_SEPARATOR);
                    }
                    formatParamsSb.append(key + KV_SEPARATOR + value); //连接每个K=V
                    index++;
                }
            }
        } catch (JSONException e) {
            return "";
        }
        return formatParamsSb.toString();
    }

    public static void main(String[] args) {
        // The keys sort to frog, namelist, zoo, giving
        // frog=青蛙&namelist=name=jack&name=lucy&zoo=上海动物园.
        String jsonStr = "{\"zoo\":\"上海动物园\",\"frog\":\"青蛙\",\"namelist\":[{\"name\":\"jack\"},{\"name\":\"lucy\"}]}";
        String sorted = formatKeyValues(jsonStr);
        System.out.println("格式化后的KV序列数据：" + sorted);
    }

    private void printJsonFields(String jsonString) {
        try {
            System.out.println("jsonString -- " + jsonString);
            JSONObject jsonData = new JSONObject(jsonString);
            // 获取name数组
            JSONArray nameJsonArrayList = jsonData.getJSONArray("name");
            String aa = "";
            for (int i = 0, size = nameJsonArrayList.length(); i < size; i++) {
                JSONObject itemObj = nameJsonArrayList.getJSONObject(i);
                aa += itemObj.getString("name") + " | ";
                System.out.println(Integer.toString(i) + "  aa-- " + aa);
            }
            // 遍历所有字段，逐一拼接取值
            Iterator keys = jsonData.keys();
            String aa2 = "";
            while (keys.hasNext()) {
                Object key = keys.next();

                System.out.println("bb2 = " + key.toString());
                aa2 += jsonData.getString(key.toString());
                System.out.println(key.toString() + " -- " + aa2);

            }
            System.out.println("aa2 = " + aa2);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

}
