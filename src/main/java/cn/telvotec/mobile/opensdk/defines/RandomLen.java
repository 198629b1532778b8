/*
 * Allowed random lengths; getValue gives 8 or 16.
 */
package cn.telvotec.mobile.opensdk.defines;

public enum RandomLen {
    TEID_LENGTH_8(8), TEID_LENGTH_16(16);

    private final int value;

    RandomLen(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
