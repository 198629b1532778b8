// Stand-in for the Huawei wallet eID SDK's EIDAuthApi (no registry serves that SDK). It keeps one
// wallet eID in the app's SharedPreferences "huawei_wallet_eid": not opened until createeID, then
// opened with a random 8-byte carrier id; signing and the QR code are computed from that state.
package com.huawei.wallet.eidsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

public class EIDAuthApi {
    private static final String OK = "0";
    private static final String NOT_OPENED = "1";

    private final SharedPreferences wallet;

    public EIDAuthApi(Context context) {
        wallet = context.getApplicationContext().getSharedPreferences("huawei_wallet_eid", Context.MODE_PRIVATE);
    }

    // 0: no eID opened, 2: eID and eID digital ID opened.
    public int eIDAvailable(boolean showLoginPage) {
        return eIDAvailable();
    }

    public int eIDAvailable() {
        return idcarrier().isEmpty() ? 0 : 2;
    }

    public int createeID() {
        if (idcarrier().isEmpty()) {
            byte[] id = new byte[8];
            new SecureRandom().nextBytes(id);
            wallet.edit().putString("idcarrier", hex(id)).commit();
        }
        return 0;
    }

    public SigneIDApplyResult signApply(SigneIDApplyRequest request) {
        if (idcarrier().isEmpty()) {
            return new SigneIDApplyResult(NOT_OPENED, "eID not opened", null);
        }
        return new SigneIDApplyResult(OK, "", new SigneIDInfo(idcarrier(), "Huawei Wallet", "ESE", "1.0", "8.1.12", "huawei", "1.0"));
    }

    // The signature result is SHA-256 over the carrier id and the pass JSON's authData.
    public SigneIDResult sign(SigneIDRequest request) {
        if (idcarrier().isEmpty()) {
            return new SigneIDResult(NOT_OPENED, "eID not opened", null);
        }
        try {
            String authData = new org.json.JSONObject(request.getSignData()).getString("authData");
            return new SigneIDResult(OK, "", sha256(idcarrier() + authData));
        } catch (org.json.JSONException e) {
            return new SigneIDResult("1005", e.toString(), null);
        }
    }

    public QRCodeResult getQRCode() {
        if (idcarrier().isEmpty()) {
            return new QRCodeResult(NOT_OPENED, "eID not opened", null);
        }
        return new QRCodeResult(OK, "", sha256("qrcode" + idcarrier()).substring(0, 32));
    }

    private String idcarrier() {
        return wallet.getString("idcarrier", "");
    }

    public static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }
}
