/*
 * The two SIM channel kinds VCardApi_FFT reports as opened and takes to route an APDU.
 */
package com.solvetec.eid.constant;

public enum ChannelType {
    CHANNEL_OMA,
    CHANNEL_UICC
}
