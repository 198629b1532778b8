/*
 * Read-only outside this package; JSONParser.parseeIDRespData fills the field directly.
 */
package cn.telvotec.service.pojo;

public class JSON_eIDRespData {
    String data;

    public String getData() {
        return data;
    }
}
