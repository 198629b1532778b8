package cn.telvotec.mobile.opensdk.openapi.asyn.reader;

import cn.telvotec.mobile.opensdk.defines.ApduBuffer;

/**
 * The caller's link to the card (e.g. NFC). sendApdu returns 0 when the command reached the card
 * and sets sw.data to the two status bytes and resp.data to the response data.
 */
public interface CardReader {

    long sendApdu(byte[] apdu, ApduBuffer resp, ApduBuffer sw);

    /** 0 when the device is open. */
    long getDeviceState();

    long openDevice();

    /** The application's FCI answered when the device was opened, or null. */
    byte[] getSelectResponse();

    long closeDevice();

    long reset();

    long lock();

    long unlock();
}
