/*
 * Immutable holder of the four request values: the constructor stores each as given, null
 * included, and only getters follow, so a changed request needs a new instance.
 */
package cn.telvotec.mobile.opensdk.openapi.req;

// The caller's request to TeIDSignEngine.eID_GetInfo; mobileNo is read for CH_SMS only.
public class ReqParams {
    private String serviceId;
    private TeIDChannelSelectPolicy eIDChannelSelectPolicy;
    private boolean createNow;
    private String mobileNo;

    public ReqParams(String serviceId, TeIDChannelSelectPolicy eIDChannelSelectPolicy, boolean createNow,
            String mobileNo) {
        this.serviceId = serviceId;
        this.eIDChannelSelectPolicy = eIDChannelSelectPolicy;
        this.createNow = createNow;
        this.mobileNo = mobileNo;
    }

    public String getServiceId() {
        return serviceId;
    }

    /**
     * The getter keeps the field's lower-case e, so it reads geteIDChannelSelectPolicy rather than
     * getEIDChannelSelectPolicy.
     */
    public TeIDChannelSelectPolicy geteIDChannelSelectPolicy() {
        return eIDChannelSelectPolicy;
    }

    public boolean isCreateNow() {
        return createNow;
    }

    public String getMobileNo() {
        return mobileNo;
    }
}
