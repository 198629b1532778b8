/*
 * Read-only outside this package; JSONParser.parseeIDState fills the field directly.
 */
package cn.telvotec.service.pojo;

public class JSON_eIDState {
    String eid_state;

    public String getEid_state() {
        return eid_state;
    }
}
