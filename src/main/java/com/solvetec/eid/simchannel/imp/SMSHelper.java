/*
 * Exchanges APDUs with the SIM through the phonebook content provider. isSupport needs a
 * TelephonyManager whose SIM state is READY. open only checks that the provider answers a query
 * and reports the result to callback.onAdnStateChanged. transmit writes the command as hex and
 * then scans the provider for the reply.
 */
package com.solvetec.eid.simchannel.imp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.solvetec.eid.callback.CardConnCallback;
import com.solvetec.eid.simchannel.SimChannel;
import com.solvetec.eid.utils.FCharUtils;

/**
 * ADN/SMS: the SIM phonebook (content://icc/adn) carries the exchange. A command is written as a
 * record under the phone tag; the card's reply is read back from the record under the same tag.
 */
public class SMSHelper extends SimChannel {
    private static final Uri ADN_URI = Uri.parse("content://icc/adn");
    /**
     * This is the default record name; call setPhoneTagStr before transmit if another name is
     * needed.
     */
    private String phoneTag = "tag";

    public SMSHelper(Context context, CardConnCallback callback) {
        super(context, callback);
    }

    public void setPhoneTagStr(String phoneTag) {
        this.phoneTag = phoneTag;
    }

    @Override
    public boolean isSupport() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    @Override
    public boolean open() {
        Cursor cursor = context.getContentResolver().query(ADN_URI, null, null, null, null);
        // A null cursor means the provider could not be queried; the rows themselves are not
        // examined.
        boolean opened = cursor != null;
        if (opened) {
            cursor.close();
        }
        callback.onAdnStateChanged(opened, opened ? "ADN" : "无法读取SIM卡电话簿");
        return opened;
    }

    @Override
    public byte[] transmit(byte[] apdu) throws Exception {
        ContentValues values = new ContentValues();
        values.put("tag", phoneTag);
        values.put("number", FCharUtils.bytesToHexStr(apdu));
        context.getContentResolver().insert(ADN_URI, values);
        // Try-with-resources closes the cursor on every path, and a null cursor is skipped both by
        // the loop and by the close.
        try (Cursor cursor = context.getContentResolver().query(ADN_URI, null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // The command is written under the key tag but matched here on the name column;
                // the first row whose name equals phoneTag is decoded from hex, and null is
                // returned if no row matches.
                if (phoneTag.equals(cursor.getString(cursor.getColumnIndexOrThrow("name")))) {
                    return FCharUtils.hexString2ByteArray(cursor.getString(cursor.getColumnIndexOrThrow("number")));
                }
            }
        }
        return null;
    }
}
