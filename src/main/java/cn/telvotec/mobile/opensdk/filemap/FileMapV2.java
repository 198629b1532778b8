/*
 * Fills the same BaseFileMap fields as FileMapV1, but from a second fixed table of card file ids
 * and sizes. The constructor is built and ordered the same way, appending later entries to lists
 * created earlier. resolveFileId repeats FileMapV1's translation.
 */
package cn.telvotec.mobile.opensdk.filemap;

import cn.telvotec.mobile.opensdk.impl.eid.filemap.BaseFileMap;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.FileEntry;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserDataFileID;

import java.util.ArrayList;

/**
 * Same shape as FileMapV1, with ids written in hex; for example, 0xFFE equals 4094. The
 * differences are a 360-byte key-info file, second private and public key entries at 0xD0F2 and
 * 0xD0F3, separate ids for the fourth lists, and an extra entry in two of the fourth lists.
 */
public class FileMapV2 extends BaseFileMap {

    /**
     * Appends entries in the same order as FileMapV1, so index 0 and index 1 of each shared list
     * hold the counterpart files.
     */
    public FileMapV2() {
        super();
        this.keyCount = -1;
        this.indexEntry = new FileEntry();
        this.indexEntry.size = 24;
        this.indexEntry.fileId = 0xFFE;
        this.maskEntry = new FileEntry();
        this.maskEntry.fileId = 0xFFD;
        this.maskEntry.size = 2;
        this.keyInfoEntry = new FileEntry();
        this.keyInfoEntry.fileId = 0xFFF;
        // 360 bytes here against 240 in FileMapV1. Of the four single-file header entries, this is
        // the only size that differs between the two maps.
        this.keyInfoEntry.size = 360;
        this.keyCountEntry = new FileEntry();
        // 0x3001 is 12289, the same key-count id as FileMapV1. It is one above the 0x3000 that
        // resolveFileId returns for TEID_FID_RANDOM_FILE.
        this.keyCountEntry.fileId = 0x3001;
        this.keyCountEntry.size = 1;
        new FileEntry();
        this.certEntries = new ArrayList<>();

        FileEntry entry3 = new FileEntry();
        entry3.fileId = 0x1011;
        entry3.size = 1000;
        this.certEntries.add(entry3);

        FileEntry entry4 = new FileEntry();
        this.privateKeyEntries = new ArrayList<>();
        this.privateKeyEntries.add(entry4);
        entry4.fileId = 0x1012;
        entry4.size = 332;

        FileEntry entry5 = new FileEntry();
        this.publicKeyEntries = new ArrayList<>();
        this.publicKeyEntries.add(entry5);
        entry5.fileId = 0x1013;
        // 0x8F is 143, the size FileMapV1 gives this public key file.
        entry5.size = 0x8F;

        FileEntry entry6 = new FileEntry();
        this.secondCertEntries = new ArrayList<>();
        this.secondCertEntries.add(entry6);
        entry6.fileId = 0x1311;
        entry6.size = 1000;

        FileEntry entry7 = new FileEntry();
        this.secondPrivateKeyEntries = new ArrayList<>();
        this.secondPrivateKeyEntries.add(entry7);
        entry7.fileId = 0x1312;
        entry7.size = 412;

        FileEntry entry8 = new FileEntry();
        this.secondPublicKeyEntries = new ArrayList<>();
        this.secondPublicKeyEntries.add(entry8);
        entry8.fileId = 0x1313;
        // 0xAF is 175, matching FileMapV1's second public key size.
        entry8.size = 0xAF;

        FileEntry entry9 = new FileEntry();
        this.thirdCertEntries = new ArrayList<>();
        this.thirdCertEntries.add(entry9);
        entry9.fileId = 0x21D1;
        entry9.size = 1100;

        FileEntry entry10 = new FileEntry();
        this.thirdPublicKeyEntries = new ArrayList<>();
        this.thirdPublicKeyEntries.add(entry10);
        entry10.fileId = 0x21D3;
        entry10.size = 268;

        // Index 1 of privateKeyEntries. 0xd0f2 is 53490, whereas FileMapV1 uses 41202 for this position.
        FileEntry entry11 = new FileEntry();
        this.privateKeyEntries.add(entry11);
        entry11.fileId = 0xd0f2;
        entry11.size = 657;

        FileEntry entry12 = new FileEntry();
        this.publicKeyEntries.add(entry12);
        entry12.fileId = 0xd0f3;
        entry12.size = 282;

        FileEntry entry13 = new FileEntry();
        this.fourthCertEntries = new ArrayList<>();
        this.fourthCertEntries.add(entry13);
        // 0x1211 to 0x1213 are 4625 to 4627. In FileMapV1 these three positions use 4113 to 4115,
        // ids it already uses for the first lists.
        entry13.fileId = 0x1211;
        entry13.size = 1000;

        FileEntry entry14 = new FileEntry();
        this.fourthPrivateKeyEntries = new ArrayList<>();
        this.fourthPrivateKeyEntries.add(entry14);
        entry14.fileId = 0x1212;
        entry14.size = 34;

        FileEntry entry15 = new FileEntry();
        this.fourthPublicKeyEntries = new ArrayList<>();
        this.fourthPublicKeyEntries.add(entry15);
        entry15.fileId = 0x1213;
        entry15.size = 66;

        FileEntry entry16 = new FileEntry();
        this.thirdCertEntries.add(entry16);
        // 0x21F1 is 8689, the same id FileMapV1 puts at index 1 of thirdCertEntries.
        entry16.fileId = 0x21f1;
        entry16.size = 1100;

        FileEntry entry17 = new FileEntry();
        this.thirdPublicKeyEntries.add(entry17);
        entry17.fileId = 0x21f3;
        entry17.size = 268;

        // These appended entries make fourthCertEntries and fourthPublicKeyEntries two entries
        // long here, compared with one in FileMapV1.
        FileEntry entry18 = new FileEntry();
        this.fourthCertEntries.add(entry18);
        // 0x22F1 sits beside 0x22E1, the id resolveFileId gives TEID_FID_ROOT_SM2_CERT. This entry
        // is 650 bytes, against 1000 for index 0 of the same list.
        entry18.fileId = 0x22f1;
        entry18.size = 650;

        FileEntry entry19 = new FileEntry();
        this.fourthPublicKeyEntries.add(entry19);
        entry19.fileId = 0x22f3;
        entry19.size = 66;
    }

    /**
     * Same mapping as FileMapV1. An unlisted id returns 0.
     */
    @Override
    public int resolveFileId(UserDataFileID eIDExtFileID) {
        // FileMapV1 keeps its own copy of this switch, so changing a mapping in one class does not
        // change it in the other.
        switch(eIDExtFileID) {
            case TEID_FID_RANDOM_FILE: return 0x3000;
            case TEID_FID_ABILITY_FILE: return 0x4000;
            case TEID_FID_EID_ROOT_RSA2048_CERT: return 0x21e1;
            case TEID_FID_ROOT_SM2_CERT: return 0x22e1;
            case TEID_FID_TEMP_PUBLICKEY: return 0xa0f3;
            default: return 0x0;
        }
    }


}
