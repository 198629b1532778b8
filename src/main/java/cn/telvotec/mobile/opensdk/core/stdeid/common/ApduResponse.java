/*
 * Splits a raw card reply into a payload and the trailing two-byte status word, reports whether
 * that status is 90 00, and can pull a hex text field out of a tagged payload. setResponse must
 * run before the getters, isSuccess or parseText give anything meaningful.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;

public class ApduResponse {
    private byte rawResponse[];
    private byte payload[];
    /**
     * Handed out by reference from getStatus, so a caller that changes the returned array also
     * changes what isSuccess reports.
     */
    private byte status[] = new byte[2];
    private static final byte okStatus[] = {(byte) 0x90, 0x00};

    public boolean isSuccess() {
        if(okStatus[0] == status[0] && okStatus[1] == status[1]) {
            return (true);
        } else {
            return (false);
        }
    }

    public byte[] getResponse() {
        return rawResponse;
    }

    // the last two bytes are the status word, the rest is the payload
    public void setResponse(byte[] apduResponse) {
        // The input must hold at least the two status bytes. The raw array is kept as given, not
        // copied.
        int len = apduResponse.length;
        rawResponse = apduResponse;
        payload = new byte[len - 2];
        int count;
        for(count = 0; count < len - 2; ++count) {
            payload[count] = apduResponse[count];
        }
        status[0] = apduResponse[count];
        status[1] = apduResponse[count+1];

    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] getStatus() {
        return status;
    }

    // reads the 0x5A field of a 0x70 template and strips the trailing 'F' filler
    public String parseText() {
        if(payload.length < 4) return "";

        if((byte)0x70 != payload[0] || (byte)0x5A != payload[2]) return "";

        // This is the field length. Field bytes start right after it at offset 4, and payload[1]
        // is not checked. For example, 70 07 5A 05 followed by five bytes copies those five bytes.
        int n = payload[3];
        byte t[] = new byte[n];
        int j = 0;
        while(j < n) {
            t[j] = payload[j + 4];
            ++j;
        }

        String text = ByteUtils.bytesToHex(t, n);
        // Only the trailing run of 'f' or 'F' characters is removed: 123456789F becomes 123456789,
        // while an F inside the text stays.
        j = text.length() - 1;
        while(j >= 0) {
            char c = text.charAt(j);
            if(0x66 == c || 0x46 == c) {
                text = text.substring(0, j);
                --j;
            } else {
                break;
            }
        }

        return text;
    }

}
