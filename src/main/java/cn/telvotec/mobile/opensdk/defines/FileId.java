package cn.telvotec.mobile.opensdk.defines;

// A two-byte file identifier, as 4 hex digits.
public class FileId {
    public final String id;

    public FileId(String id) {
        this.id = id;
    }
}
