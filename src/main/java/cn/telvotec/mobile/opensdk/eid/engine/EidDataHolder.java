package cn.telvotec.mobile.opensdk.eid.engine;

// Out parameter of the eID adapters of both engines.
public class EidDataHolder {
    public String value;
}
