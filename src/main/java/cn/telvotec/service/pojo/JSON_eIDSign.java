/*
 * Read-only outside this package; JSONParser.parseeIDSign fills the field directly.
 */
package cn.telvotec.service.pojo;

public class JSON_eIDSign {
    String signed_data;

    public String getSigned_data() {
        return signed_data;
    }
}
