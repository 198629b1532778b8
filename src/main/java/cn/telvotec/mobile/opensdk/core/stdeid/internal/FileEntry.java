package cn.telvotec.mobile.opensdk.core.stdeid.internal;

/** A card file id and its size in bytes. */
public class FileEntry {
    public int fileId;
    public int size;
}
