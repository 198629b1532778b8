/*
 * Fills the inherited BaseFileMap fields with a fixed table of card file ids and byte sizes, and
 * translates UserDataFileID constants into numeric file ids. The constructor creates each
 * FileEntry, sets its fileId and size, and groups the entries into per-role lists. Several lists
 * end up with two entries because later entries are appended to lists created earlier.
 * resolveFileId does not use this table.
 */
package cn.telvotec.mobile.opensdk.filemap;

import cn.telvotec.mobile.opensdk.impl.eid.filemap.BaseFileMap;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.FileEntry;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserDataFileID;

import java.util.ArrayList;

public class FileMapV1 extends BaseFileMap {


    /**
     * Builds the whole map eagerly. Each list this constructor assigns gets a fresh ArrayList
     * before anything is added to it, so those lists are non-null once the constructor returns.
     */
    public FileMapV1() {
        super();
        // -1 means the key count has not been read from the card yet (loadFileIds reads it from
        // keyCountEntry).
        this.keyCount = -1;
        this.indexEntry= new FileEntry();
        this.indexEntry.size=24;
        this.indexEntry.fileId=4094;
        this.maskEntry = new FileEntry();
        this.maskEntry.fileId=4093;
        this.maskEntry.size=2;
        this.keyInfoEntry = new FileEntry();
        this.keyInfoEntry.fileId=4095;
        this.keyInfoEntry.size=240;
        this.keyCountEntry = new FileEntry();
        this.keyCountEntry.fileId=12289;
        this.keyCountEntry.size=1;
        new FileEntry();
        this.certEntries= new ArrayList<>();

        FileEntry entry3 = new FileEntry();
        entry3.fileId=4113;
        entry3.size=1000;
        this.certEntries.add(entry3);

        FileEntry entry4 = new FileEntry();
        // The entry is added to its list before its fileId and size are set. The list holds the
        // same object, so the later assignments still show through it.
        this.privateKeyEntries= new ArrayList<>();
        this.privateKeyEntries.add(entry4);
        entry4.fileId=4114;
        entry4.size=332;

        FileEntry entry5 = new FileEntry();
        this.publicKeyEntries= new ArrayList<>();
        this.publicKeyEntries.add(entry5);
        entry5.fileId=4115;
        entry5.size=143;

        FileEntry entry6 = new FileEntry();
        this.secondCertEntries= new ArrayList<>();
        this.secondCertEntries.add(entry6);
        entry6.fileId=4881;
        entry6.size=1000;

        FileEntry entry7 = new FileEntry();
        this.secondPrivateKeyEntries= new ArrayList<>();
        this.secondPrivateKeyEntries.add(entry7);
        entry7.fileId=4882;
        entry7.size=412;

        FileEntry entry8 = new FileEntry();
        this.secondPublicKeyEntries= new ArrayList<>();
        this.secondPublicKeyEntries.add(entry8);
        entry8.fileId=4883;
        entry8.size=175;

        // thirdCertEntries and thirdPublicKeyEntries start here with one entry each. Both gain a
        // second entry at the end of the constructor.
        FileEntry entry9 = new FileEntry();
        this.thirdCertEntries= new ArrayList<>();
        this.thirdCertEntries.add(entry9);
        entry9.fileId=8657;
        entry9.size=1100;

        // 8659 is 0x21D3, two above the certificate id 8657 (0x21D1).
        FileEntry entry10 = new FileEntry();
        this.thirdPublicKeyEntries= new ArrayList<>();
        this.thirdPublicKeyEntries.add(entry10);
        entry10.fileId=8659;
        entry10.size=268;

        // Added after entry4, so index 1 of privateKeyEntries is file 41202 (0xA0F2).
        FileEntry entry11 = new FileEntry();
        this.privateKeyEntries.add(entry11);
        entry11.fileId=41202;
        entry11.size=657;

        // Index 1 of publicKeyEntries. 41203 is 0xA0F3, the same id that resolveFileId returns for
        // TEID_FID_TEMP_PUBLICKEY.
        FileEntry entry12 = new FileEntry();
        this.publicKeyEntries.add(entry12);
        entry12.fileId=41203;
        entry12.size=282;

        // The fourth lists reuse ids 4113, 4114 and 4115 from the first certificate, private key and
        // public key lists, but with their own sizes (1000, 34, 66).
        FileEntry entry13 = new FileEntry();
        this.fourthCertEntries= new ArrayList<>();
        this.fourthCertEntries.add(entry13);
        entry13.fileId=4113;
        entry13.size=1000;

        FileEntry entry14 = new FileEntry();
        this.fourthPrivateKeyEntries= new ArrayList<>();
        this.fourthPrivateKeyEntries.add(entry14);
        entry14.fileId=4114;
        entry14.size=34;

        FileEntry entry15 = new FileEntry();
        this.fourthPublicKeyEntries= new ArrayList<>();
        this.fourthPublicKeyEntries.add(entry15);
        entry15.fileId=4115;
        entry15.size=66;

        // This is the second entry of thirdCertEntries. 8689 is 0x21F1, beside 8657 (0x21D1).
        FileEntry entry16 = new FileEntry();
        this.thirdCertEntries.add(entry16);
        entry16.fileId=8689;
        entry16.size=1100;

        // 8691 is 0x21F3, two above 8689, in the same way that 8659 follows 8657.
        FileEntry entry17 = new FileEntry();
        this.thirdPublicKeyEntries.add(entry17);
        entry17.fileId=8691;
        entry17.size=268;
    }


    /**
     * Maps only five UserDataFileID values to fixed ids. Every other value falls to default and
     * returns 0, so an unmapped id and file 0 look the same to a caller. Because this is a switch
     * on an enum, a null argument throws NullPointerException.
     */
    @Override
    public int resolveFileId(UserDataFileID iEidExtFileID) {
        switch(iEidExtFileID) {
            case TEID_FID_RANDOM_FILE:  return 0x3000;
            case TEID_FID_ABILITY_FILE: return 0x4000;
            case TEID_FID_EID_ROOT_RSA2048_CERT: return 0x21e1;
            case TEID_FID_ROOT_SM2_CERT: return 0x22e1;
            case TEID_FID_TEMP_PUBLICKEY: return 0xa0f3;
            default: return 0x0;
        }
    }

}
