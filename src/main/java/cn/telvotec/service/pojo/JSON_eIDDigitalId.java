/*
 * Read-only outside this package; JSONParser.parseeIDDigitalId fills the field directly.
 */
package cn.telvotec.service.pojo;

public class JSON_eIDDigitalId {
    String eid_digital_id;

    public String getEid_digital_id() {
        return eid_digital_id;
    }
}
