/*
 * Parses SPL JSON into a list of AppEntry candidates and keeps the version, updated time and
 * expiry from the same data. parse clears the list and adds at most one entry for the given
 * manufacturer under "device_by", skipping this when the target channel is "simeid". Unless told
 * to ignore them, it then adds each "non_device_by" entry whose channel matches the target, or
 * every entry when the target is "all". The result is RESULT_FOUND if any entry was added and
 * RESULT_NOT_FOUND if none. Malformed JSON or a missing required key gives RESULT_PARSE_ERROR and
 * sets lastError. One lazily created instance holds this state, so each parse overwrites the last.
 */
package cn.telvotec.mobile.opensdk.spl;

import android.content.Context;

import cn.telvotec.mobile.opensdk.core.common.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplStore {
    public static final String PREF_VERSION = "SP_VER_LOCAL";
    public static final String PREF_SAVED_TIME = "SP_SAVED_TIME";
    public static final String PREF_EXPIRED_TIME = "SP_EXPIRED_TIME";
    public static final String PREF_SPL_DATA = "SP_SPL_DATA";
    public static final String PREF_HIT_APP_NAME = "SP_HIT_APP_NAME";
    public static final String PREF_HIT_PKG_NAME = "SP_HIT_PKG_NAME";
    public static final String PREF_HIT_SERVICE_NAME = "SP_HIT_SERVICE_NAME";
    public static final String PREF_HIT_CHANNEL = "SP_HIT_CHANNEL";
    public static final String PREF_HIT_PRIORITY = "SP_HIT_PRIORITY";
    public static final String PREF_HIT_EID_STATE = "SP_HIT_EID_STATE";
    public static final String PREF_HIT_EID_ABILITIES = "SP_HIT_EID_ABILITIES_TAG";

    /**
     * Result codes of parse: found, parse error, none found.
     */
    public static final long RESULT_FOUND = 0;
    public static final long RESULT_PARSE_ERROR = 1;
    public static final long RESULT_NOT_FOUND = 2;

    public static final String JSON_VERSION = "version";
    public static final String JSON_UPDATED_TIME = "updated_time";
    public static final String JSON_EXPIRED_TIME = "expired_time";

    public static final String JSON_DEVICE_BY = "device_by";
    public static final String JSON_NON_DEVICE_BY = "non_device_by";
    public static final String JSON_PKG_LIST = "pkg_list";

    public static final String JSON_NAME = "name";
    public static final String JSON_CHANNEL = "channel";
    public static final String JSON_PKG_NAME = "pkg_name";
    public static final String JSON_PRIORITY = "priority";

    private Context appContext = null;

    private String version;
    private String updatedTime;
    private String expiredTime;

    /**
     * Reused across calls: parse clears it first, and getEntries hands out this same list, so
     * callers see it change on the next parse.
     */
    private ArrayList<AppEntry> entries = new ArrayList<>();
    private String lastError;

    private static volatile SplStore instance;

    /**
     * Double-checked locking on a volatile field creates the store once; only the first caller's
     * context is kept and later contexts are ignored.
     */
    public static SplStore getInstance(Context ctx) {
        if (instance == null) {
            synchronized (SplStore.class) {
                if (instance == null) {
                    instance = new SplStore(ctx);
                }
            }
        }
        return instance;
    }

    private SplStore() { }

    private SplStore(Context ctx) {
        appContext = ctx;
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    // 解析SPL数据，解析结果（0/1/2）
    // 过滤条件：按供应商、渠道
    public long parse(String manufacturer, String splData, String channelTarget, boolean ignoreNonDevice) {
        Logger.log("parse - manufacturer = " + manufacturer);
        Logger.log("parse - channelTarget = " + channelTarget);
        Logger.log("parse - ignoreNonDevice = " + ignoreNonDevice);
        entries.clear();
        try{
            // Any JSONException from here on lands in the catch below and yields
            // RESULT_PARSE_ERROR; entries added before the failure stay in the list.
            JSONObject rootObject = new JSONObject(splData);
            //解析得到版本号、更新时间等
            version = rootObject.getString(JSON_VERSION);
            updatedTime = rootObject.getString(JSON_UPDATED_TIME);
            expiredTime = rootObject.getString(JSON_EXPIRED_TIME);
            //同一设备厂商
            JSONObject deviceBy = rootObject.getJSONObject(JSON_DEVICE_BY);
            if(deviceBy != null && !channelTarget.equals("simeid")){
                String deviceByPriority = deviceBy.getString(JSON_PRIORITY);
                JSONObject pkgList = deviceBy.getJSONObject(JSON_PKG_LIST);
                //直接获取对应的厂商
                JSONObject appOfDevice = pkgList.optJSONObject(manufacturer);
                if(appOfDevice != null){
                    String pkgName = appOfDevice.getString(JSON_PKG_NAME);
                    // The vendor entry takes the manufacturer as its name, the fixed channel "ese"
                    // and the priority shared by the whole "device_by" block.
                    entries.add(new AppEntry(manufacturer, pkgName, "ese", deviceByPriority));
                }else {
                    Logger.log("parse - not found \""+ manufacturer + "\" in \"" + JSON_PKG_LIST + "\"");
                }
            }

            // 非指定设备应用
            JSONObject nonDeviceBy = rootObject.optJSONObject(JSON_NON_DEVICE_BY);
            if(!ignoreNonDevice){
                if(nonDeviceBy != null ){
                    JSONArray pkgList = nonDeviceBy.getJSONArray(JSON_PKG_LIST);
                    if(pkgList != null){
                        for (int i = 0, pkgCount = pkgList.length(); i < pkgCount; i++) {
                            String nonDeviceName = pkgList.getJSONObject(i).getString(JSON_NAME);
                            String nonDeviceChannel = pkgList.getJSONObject(i).getString(JSON_CHANNEL);
                            // Example: target "ese" keeps only entries whose channel is "ese",
                            // while target "all" keeps every entry. The check runs before pkg_name
                            // and priority are read, so skipped entries need neither field.
                            if(!channelTarget.equals("all") && !channelTarget.equals(nonDeviceChannel)){ // 不匹配渠道不选择
                                continue;
                            }
                            String nonDevicePkgName = pkgList.getJSONObject(i).getString(JSON_PKG_NAME);
                            String nonDevicePriority = pkgList.getJSONObject(i).getString(JSON_PRIORITY);
                            entries.add(new AppEntry(nonDeviceName, nonDevicePkgName, nonDeviceChannel, nonDevicePriority));
                        }
                    }
                }
            }

            int entriesCount = entries.size();
            // Example: a matched vendor plus two matching non-vendor apps gives 3 entries and
            // RESULT_FOUND; no entries gives RESULT_NOT_FOUND.
            return (entriesCount >=1 ? RESULT_FOUND : RESULT_NOT_FOUND);
        }catch (JSONException e){
            setLastError("parse失败：" + e.toString());
            return RESULT_PARSE_ERROR;
        }
    }

    public String getExpiredTime(){
        return expiredTime;
    }

    public String getVersion(){
        return version;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    /**
     * Returns the live list rather than a copy, so the next parse clears and refills what the
     * caller holds.
     */
    public ArrayList<AppEntry> getEntries(){
        return entries;
    }
}
