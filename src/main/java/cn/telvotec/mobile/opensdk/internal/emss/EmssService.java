package cn.telvotec.mobile.opensdk.internal.emss;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, which the host app sets as strings in its SharedPreferences file
 * "eID-Emss.config" (for example "spl": the address of the service list).
 */
public class EmssService {
    public static final String CONFIG_NAME = "eID-Emss.config";

    private final SharedPreferences config;

    private EmssService(Context context) {
        config = context.getApplicationContext().getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
    }

    public static EmssService getInstance(Context context) {
        return new EmssService(context);
    }

    public EmssService getConfig() {
        return this;
    }

    public String getValue(String key) {
        return config.getString(key, "");
    }
}
