/*
 * Holds the four values a TeIDAuthEngine call reads: a service ID, which SdkExample fills with the
 * app's package name, the eID type policy, the GUI environment policy and the createNow flag. All
 * four are set once in the constructor, and there are no setters, so an instance cannot change
 * after it is built.
 */
package cn.telvotec.mobile.opensdk.authapi;

// The caller's request to TeIDAuthEngine.
public class ReqParams {
    private String serviceId;
    private TeIDTypeSelectPolicy eIDTypeSelectPolicy;
    private GuiEnvTypeSelectPolicy guiEnvTypeSelectPolicy;
    private boolean createNow;

    public ReqParams(String serviceId, TeIDTypeSelectPolicy eIDTypeSelectPolicy,
            GuiEnvTypeSelectPolicy guiEnvTypeSelectPolicy, boolean createNow) {
        this.serviceId = serviceId;
        this.eIDTypeSelectPolicy = eIDTypeSelectPolicy;
        this.guiEnvTypeSelectPolicy = guiEnvTypeSelectPolicy;
        this.createNow = createNow;
    }

    public String getServiceId() {
        return serviceId;
    }

    public TeIDTypeSelectPolicy geteIDTypeSelectPolicy() {
        return eIDTypeSelectPolicy;
    }

    public GuiEnvTypeSelectPolicy getGuiEnvTypeSelectPolicy() {
        return guiEnvTypeSelectPolicy;
    }

    public boolean isCreateNow() {
        return createNow;
    }
}
