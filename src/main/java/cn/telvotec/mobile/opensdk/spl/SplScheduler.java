/*
 * Pulls SPL data in the background and retries until one pull succeeds; it also offers AES string
 * encryption helpers that write and read Base64. startUpdates creates a single-thread scheduled
 * executor that runs splUpdateTask at a fixed period. Each run asks SplManager.doSpl for a result
 * and shuts the executor down on the first true. The executor is a static field, so all instances
 * share it and the latest startUpdates call replaces it.
 */
package cn.telvotec.mobile.opensdk.spl;

import android.content.Context;
import android.util.Base64;

import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.mobile.opensdk.engine.SplManager;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SplScheduler {
    /**
     * Sets both the gap between pulls and the number printed in the retry log line.
     */
    private static final long RETRY_PERIOD_SECONDS = 5;

    public static final String WALLET_PACKAGE = "com.huawei.wallet";
    public static final String AES_KEY = "YOUR_AES_KEY_16B";
    public static final String NO_EID_TEXT = "无可用的eID";
    public static final String WALLET_NAME = "huawei_wallet";
    public static final String WALLET_SERVICE_DESC = "service in huawei wallet sdk";
    public static final String MANUFACTURER_HUAWEI = "huawei";
    public static final String MANUFACTURER_HONOR = "honor";

    private Context appContext = null;
    /**
     * Holds the result of the latest pull; the constructor resets it and the executor thread
     * writes it.
     */
    private boolean splFetched = false;

    /**
     * Static so the anonymous task can reach it; startUpdates must run first, because the task
     * calls shutdown on this field.
     */
    private static ScheduledThreadPoolExecutor splExecutor = null;

    // 拉取SPL，成功后关闭线程池，否则按周期重试
    private Runnable splUpdateTask = new Runnable() {
        @Override
        public void run() {
            SplManager splManager = SplManager.getInstance(appContext);
            Logger.log("updateSplRunnable - pullSPL BEGIN");
            splFetched = splManager.doSpl();
            Logger.log("updateSplRunnable - pullSPL END isFetchSplOK = " + splFetched);

            if(splFetched){
                Logger.log("updateSplRunnable - ThreadPool shutdown BEGIN");
                // shutdown stops any further periodic runs while the current run ends normally, so
                // no pull follows the first success.
                splExecutor.shutdown();
                Logger.log("updateSplRunnable - ThreadPool shutdown END");
            }else {
                Logger.log("updateSplRunnable - pullSPL will execute again next " + RETRY_PERIOD_SECONDS + " seconds");
            }
        }
    };

    /**
     * Returns null without throwing when the input or key is null, or when the key is not exactly
     * 16 characters. Otherwise it encrypts the UTF-8 bytes with AES in ECB mode with PKCS5
     * padding.
     */
    public static String encrypt(String sSrc, String key) throws Exception {
        if (sSrc == null) {
            System.out.print("sSrc为空null");
            return null;
        }
        if (key == null) {
            System.out.print("Key为空null");
            return null;
        }
        if (key.length() != 16) {
            System.out.print("Key长度不是16位");
            return null;
        }
        byte[] raw = key.getBytes("utf-8");
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(sSrc.getBytes("utf-8"));
        // NO_WRAP keeps the Base64 text on one line with no trailing newline.
        return android.util.Base64.encodeToString(encrypted, Base64.NO_WRAP);//此处使用BASE64做转码
    }

    /**
     * Reverses encrypt: it Base64-decodes, decrypts with AES/ECB/PKCS5 and reads the bytes as
     * UTF-8. Unlike encrypt it never throws; a bad key, bad Base64 or failed decryption such as
     * wrong padding all return null.
     */
    public static String decrypt(String sSrc, String key) {
        try {
            // 判断Key是否正确
            if (key == null) {
                System.out.print("Key为空null");
                return null;
            }
            // 判断Key是否为16位
            if (key.length() != 16){
                System.out.print("Key长度不是16位");
                return null;
            }
            byte[] raw = key.getBytes("utf-8");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            // DEFAULT decoding accepts the single-line NO_WRAP output of encrypt as well as
            // wrapped input.
            byte[] encrypted1 = android.util.Base64.decode(sSrc, Base64.DEFAULT);//先用base64解密
            try {
                byte[] original = cipher.doFinal(encrypted1);
                String originalString = new String(original,"utf-8");
                return originalString;
            } catch (Exception e) {
                System.out.println(e.toString());
                return null;
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
            return null;
        }
    }

    public SplScheduler(Context ctx) {
        // Keeping the application context rather than the given one means the scheduled task holds
        // no shorter-lived context.
        appContext = ctx.getApplicationContext();
        splFetched = false;
    }

    public void startUpdates() {
        splExecutor = new ScheduledThreadPoolExecutor(1);
        // Initial delay of 1 second, then a fixed 5-second rate, so runs start at about 1 s, 6 s
        // and 11 s until a pull succeeds.
        splExecutor.scheduleAtFixedRate(splUpdateTask, 1,
                                    RETRY_PERIOD_SECONDS, TimeUnit.SECONDS);
    }
}
