package cn.telvotec.mobile.opensdk.impl.eid.filemap;

import cn.telvotec.mobile.opensdk.core.stdeid.internal.FileEntry;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserDataFileID;

import java.util.ArrayList;

/**
 * The card's file layout: the container files (key count, index, mask, key-info) and the key and
 * certificate files per algorithm. FileMapV1 and FileMapV2 fill it in.
 */
public abstract class BaseFileMap {
    /** The key (slot) count read from keyCountEntry; -1 until read. */
    public int keyCount;
    public FileEntry keyCountEntry;
    public FileEntry indexEntry;
    public FileEntry maskEntry;
    public FileEntry keyInfoEntry;
    // RSA1024 certificate, private and public key files
    public ArrayList<FileEntry> certEntries;
    public ArrayList<FileEntry> privateKeyEntries;
    public ArrayList<FileEntry> publicKeyEntries;
    // RSA1280
    public ArrayList<FileEntry> secondCertEntries;
    public ArrayList<FileEntry> secondPrivateKeyEntries;
    public ArrayList<FileEntry> secondPublicKeyEntries;
    // RSA2048
    public ArrayList<FileEntry> thirdCertEntries;
    public ArrayList<FileEntry> thirdPrivateKeyEntries = new ArrayList<>();
    public ArrayList<FileEntry> thirdPublicKeyEntries;
    // SM2
    public ArrayList<FileEntry> fourthCertEntries;
    public ArrayList<FileEntry> fourthPrivateKeyEntries;
    public ArrayList<FileEntry> fourthPublicKeyEntries;

    public abstract int resolveFileId(UserDataFileID id);
}
