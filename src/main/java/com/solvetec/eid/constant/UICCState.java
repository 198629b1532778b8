/*
 * What VCardApi_FFT.checkUICCState derives from UICCHelper.isSupport.
 */
package com.solvetec.eid.constant;

public enum UICCState {
    UICC_NOT_SUPPORT,   // 不支持UICC（无运营商权限）
    UICC_SUPPORT        // 支持UICC，但未能打开
}
