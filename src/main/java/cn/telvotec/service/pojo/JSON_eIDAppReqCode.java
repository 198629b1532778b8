/*
 * Read-only outside this package; JSONParser.parseeIDAppReqCode fills the field directly.
 */
package cn.telvotec.service.pojo;

public class JSON_eIDAppReqCode {
    String eid_app_req_code;

    public String getEid_app_req_code() {
        return eid_app_req_code;
    }
}
