/*
 * Holds one candidate app read from SPL data: a name, a package name, a channel and a priority,
 * all kept as strings. SplStore.parse builds one entry for each vendor or channel match. The class
 * also carries shared string constants for service engine class names and a wallet package.
 */
package cn.telvotec.mobile.opensdk.spl;

public class AppEntry {
    public static final String SERVICE_PREFIX = "cn.telvotec.service.";
    public static final String TE_ENGINE_CLASS = SERVICE_PREFIX + "TeIDEngine";
    public static final String IE_ENGINE_CLASS = SERVICE_PREFIX + "IeIDEngine";
    public static final String IE_SERVICE_ENGINE_SHORT = "IeIDServiceEngine";
    public static final String IE_SERVICE_ENGINE_CLASS = SERVICE_PREFIX + IE_SERVICE_ENGINE_SHORT;
    public static final String PAY_PREFIX = "pay.";
    /**
     * Builds the name from the service prefix, then "pay.", then the short engine name, so the pay
     * engine sits one package below the other engines.
     */
    public static final String PAY_ENGINE_CLASS = SERVICE_PREFIX + PAY_PREFIX + IE_SERVICE_ENGINE_SHORT;
    public static final String VIVO_WALLET_PACKAGE = "com.vivo.wallet";

    private String appName;
    /**
     * Filled from the JSON "pkg_name" field and stored as read; parse does not split it.
     */
    private String pkgNameList;
    private String channel;
    /**
     * Kept as the raw JSON string; nothing here converts or compares it.
     */
    private String priority;

    public AppEntry(String appName, String pkgNameList, String channel, String priority) {
        super();
        this.appName = appName;
        this.pkgNameList = pkgNameList;
        this.channel = channel;
        this.priority = priority;
    }

    public String getAppName() {
        return appName;
    }
    public void setAppName(String appName) {
        this.appName = appName;
    }
    public String getPkgNameList() {
        return pkgNameList;
    }
    public void setPkgNameList(String pkgNameList) {
        this.pkgNameList = pkgNameList;
    }
    public String getChannel() {
        return channel;
    }
    public void setChannel(String channel) {
        this.channel = channel;
    }
    public String getPriority() {
        return priority;
    }
    public void setPriority(String priority) {
        this.priority = priority;
    }
}
