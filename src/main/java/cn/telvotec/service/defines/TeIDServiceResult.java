package cn.telvotec.service.defines;

// Result codes of the eID services (eID service app and Huawei wallet) as the adapters pass them on.
public enum TeIDServiceResult {
    TEID_SUCCESS(0x00),
    TEID_COMMON_ERROR(0x01),
    TEID_USER_CANCELLED(0x02),
    TEID_DEVICE_NOT_SUPPORT(0x03),
    TEID_ESE_APP_NO_INSTALLED(0x04),
    TEID_ESE_APP_NEED_UPDATE(0x05),
    TEID_ESE_APP_NOT_COMPATIBLE(0x06),
    TEID_ESE_APP_ACCESS_FAILD(0x07),
    TEID_ESE_APP_NOT_CONFIRM_AGREEMENT(0x08),
    TEID_ESE_APP_NOT_LOGIN(0x09),
    TEID_ESE_APP_ACCOUNT_ERROR(0x0A),
    TEID_ESE_APP_NETWORD_ERROR(0x0B);

    private final long index;

    TeIDServiceResult(long index) {
        this.index = index;
    }

    public long getIndex() {
        return index;
    }
}
