/*
 * Each method parses a reply's detail with org.json and copies one named value into a small
 * holder, or, for parseVersion, returns the parsed object itself. Malformed JSON or an absent
 * required key throws JSONException, so a caller never gets a half-filled holder; in parseeIDInfo
 * only the outer eidinfo object is required.
 */
package cn.telvotec.service.pojo;

import org.json.JSONException;
import org.json.JSONObject;

// Reads the JSON details of the eID service app's replies; keys are the getters' names.
public class JSONParser {

    public static JSONObject parseVersion(String json) throws JSONException {
        // The caller gets the whole object and reads the version keys from it itself.
        return new JSONObject(json);
    }

    public static JSON_eIDState parseeIDState(String json) throws JSONException {
        JSON_eIDState result = new JSON_eIDState();
        // getString throws JSONException when eid_state is absent, so the holder is never returned
        // without it.
        result.eid_state = new JSONObject(json).getString("eid_state");
        return result;
    }

    // {"eidinfo":{"idcarrier":..,"issuerOrg":..,..}}; a missing field reads as "".
    public static JSON_eIDInfo parseeIDInfo(String json) throws JSONException {
        // getJSONObject throws when eidinfo is missing or not an object, failing the whole parse
        // before any field is copied.
        JSONObject info = new JSONObject(json).getJSONObject("eidinfo");
        JSON_eIDInfo result = new JSON_eIDInfo();
        result.idcarrier = info.optString("idcarrier");
        result.issuerOrg = info.optString("issuerOrg");
        result.carrierType = info.optString("carrierType");
        result.cosVersion = info.optString("cosVersion");
        result.fwVersion = info.optString("fwVersion");
        result.developer = info.optString("developer");
        result.appletVersion = info.optString("appletVersion");
        return result;
    }

    public static JSON_eIDSign parseeIDSign(String json) throws JSONException {
        JSON_eIDSign result = new JSON_eIDSign();
        result.signed_data = new JSONObject(json).getString("signed_data");
        return result;
    }

    public static JSON_eIDDigitalId parseeIDDigitalId(String json) throws JSONException {
        JSON_eIDDigitalId result = new JSON_eIDDigitalId();
        result.eid_digital_id = new JSONObject(json).getString("eid_digital_id");
        return result;
    }

    public static JSON_eIDRespData parseeIDRespData(String json) throws JSONException {
        JSON_eIDRespData result = new JSON_eIDRespData();
        result.data = new JSONObject(json).getString("data");
        return result;
    }

    public static JSON_eIDAppReqCode parseeIDAppReqCode(String json) throws JSONException {
        JSON_eIDAppReqCode result = new JSON_eIDAppReqCode();
        result.eid_app_req_code = new JSONObject(json).getString("eid_app_req_code");
        return result;
    }
}
