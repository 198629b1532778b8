package cn.telvotec.mobile.opensdk.core.stdeid.internal;

/** Bits of the card-info hash items. */
public enum HashItemsType {
    TEID_SHA1(1), TEID_SHA256(2), TEID_SM3(4);

    private final int value;

    HashItemsType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
