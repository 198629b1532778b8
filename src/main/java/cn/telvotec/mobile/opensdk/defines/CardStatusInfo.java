/*
 * Mutable holder for the parsed FCI application data. clear nulls every field except version,
 * which it replaces with an empty VersionInfo.
 */
package cn.telvotec.mobile.opensdk.defines;

/** The application information of the FCI returned by SELECT AID. */
public class CardStatusInfo {
    /**
     * Never null: it starts as, and clear resets it to, a VersionInfo whose isValid returns false.
     */
    public VersionInfo version = new VersionInfo(null);
    public CardTypeCode cardType;
    public String options;
    public String features;
    public String capabilities;
    public ChipCode chipCode;

    public void clear() {
        version = new VersionInfo(null);
        cardType = null;
        options = null;
        features = null;
        capabilities = null;
        chipCode = null;
    }
}
