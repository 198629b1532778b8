package cn.telvotec.mobile.opensdk.defines;

// A reply buffer: the response data, or the two status-word bytes.
public class ApduBuffer {
    public byte[] data;
}
