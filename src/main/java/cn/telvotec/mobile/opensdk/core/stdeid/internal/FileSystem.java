package cn.telvotec.mobile.opensdk.core.stdeid.internal;

/** File-system version, bytes 24-25 of the card-info file 0x4000. */
public enum FileSystem {
    TEID_FS_101(0x0101), TEID_FS_103(0x0103);

    private final int value;

    FileSystem(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
