/*
 * Drives TmKeyManager, a singleton that opens a channel to the SIM applet over OMA or UICC. It
 * reports the result once through ChannelStateListener and fills the given list with the channels
 * it opened. transApdu then sends APDUs over a chosen channel type and returns the reply or a
 * state code. Tests call init first. tearDown calls closeChannels so the singleton starts the next
 * test with no channel open. Further tests cover the ATR and fingerprint key calls, the SIM
 * phonebook (ADN) route used by initSmsChannels, and two callers sending at the same time.
 */
package com.solvetec.eid.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solvetec.eid.bean.CardResult;
import com.solvetec.eid.bean.Result;
import com.solvetec.eid.callback.ChannelStateListener;
import com.solvetec.eid.constant.ChannelType;
import com.solvetec.eid.simchannel.SimChannel;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSecureElementService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.telvotec.example.host.SimCardHost;
import cn.telvotec.stubs.sim.SimEidApplet;

/**
 * INSTRUMENTATION_TEST looper mode lets init report from another thread while the test thread
 * blocks in await.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = SimCardHost.UiccShadow.class)
public class TmKeyManagerTest {
    private Context context;
    private SimEidApplet applet;
    /**
     * Filled by init with the channel types it opened.
     */
    private final ArrayList<ChannelType> channels = new ArrayList<>();
    /**
     * A single count, so only the first report releases init(); each test makes a new instance.
     */
    private final CountDownLatch reported = new CountDownLatch(1);
    private String report;

    private final ChannelStateListener listener = new ChannelStateListener() {
        @Override
        public void onChannelOpened(boolean isSuccess, int type, String msg) {
            // Recorded as success, type code and message, for example "true,2,OMA".
            report = isSuccess + "," + type + "," + msg;
            reported.countDown();
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        applet = new SimEidApplet(SimChannel.AID_NXY, 0x0102, "SIMEID01", "0001");
    }

    @After
    public void tearDown() {
        TmKeyManager.getInstance().closeChannels();
    }

    private String init() throws Exception {
        TmKeyManager.getInstance().init(context, SimChannel.AID_NXY, channels, listener);
        // Waits up to 10 seconds for the listener. init() fails the test if no report arrives.
        assertTrue(reported.await(10, TimeUnit.SECONDS));
        return report;
    }

    private String trans(ChannelType type, String apdu) {
        Result result = TmKeyManager.getInstance().transApdu(type, ByteUtils.hexToBytes(apdu));
        // A successful exchange gives the reply hex from getMessage. A failure gives a state code
        // instead, such as 0001 with no channel opened or 0005 for a channel type that init did
        // not open.
        return result.isFlag() ? result.getMessage() : result.getStateCode();
    }

    @Test(timeout = 30000)
    public void initOverOmaThenTransApdu() throws Exception {
        SimCardHost.insertOma(applet);
        // OMA reports type 2; the UICC test below sees 1.
        assertEquals("true,2,OMA", init());
        assertEquals("[CHANNEL_OMA]", channels.toString());
        String fci = ByteUtils.bytesToHex(TmKeyManager.getInstance().getOpenChannelResponse(ChannelType.CHANNEL_OMA));
        // The response to opening the channel begins with a fixed prefix followed by the AID.
        assertTrue(fci, fci.startsWith("6F1C8408" + SimChannel.AID_NXY));
        assertEquals("9000", trans(ChannelType.CHANNEL_OMA, "00A40000024000"));
        // each reply stands alone: the one before is not carried over
        assertEquals("01025349", trans(ChannelType.CHANNEL_OMA, "00B0000640").substring(0, 8));
        // Only OMA was opened, so a UICC exchange returns 0005.
        assertEquals("0005", trans(ChannelType.CHANNEL_UICC, "00B0000640"));
    }

    @Test(timeout = 30000)
    public void initOverUiccReportsBeforeReturning() throws Exception {
        SimCardHost.insertUicc(context, applet);
        // No await here: the report is already set when init returns.
        TmKeyManager.getInstance().init(context, SimChannel.AID_NXY, channels, listener);
        assertEquals("true,1,UICC", report);
        assertEquals("[CHANNEL_UICC]", channels.toString());
        assertEquals("9000", trans(ChannelType.CHANNEL_UICC, "00A40000024000"));
        assertEquals("53494D4549443031", trans(ChannelType.CHANNEL_UICC, "00B0000808").substring(0, 16));
    }

    @Test(timeout = 30000)
    public void noAppletReportsFailureAndDebugLogSaysWhy() throws Exception {
        // Before init, an exchange returns 0001.
        assertEquals("0001", trans(ChannelType.CHANNEL_OMA, "00A40000024000"));
        // With no applet anywhere, the report is a failure with type 0.
        assertTrue(init().startsWith("false,0,"));
        assertTrue(channels.isEmpty());
        assertTrue(TmKeyManager.getDebugLog(), TmKeyManager.getDebugLog().contains("OMA日志"));
        assertTrue(TmKeyManager.getDebugLog().contains("UICC日志"));
        // After a failed init, the open response is empty and exchanges return 0005.
        assertEquals(0, TmKeyManager.getInstance().getOpenChannelResponse(ChannelType.CHANNEL_OMA).length);
        assertEquals("0005", trans(ChannelType.CHANNEL_OMA, "00A40000024000"));
    }

    @Test(timeout = 60000)
    public void fingerFunctions() throws Exception {
        SimCardHost.insertOma(applet);
        init();
        TmKeyManager manager = TmKeyManager.getInstance();
        assertEquals("3B8C800146465401020304050D00000000", manager.getAtr().getData());
        assertTrue(manager.checkFingerSupport());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair finger = generator.generateKeyPair();
        // Index 0 with a 1-byte extra argument is accepted. Index 3 with null gives code 32.
        assertEquals(0, manager.setFingerPubKey(0, finger.getPublic().getEncoded(), new byte[]{1}).getCode());
        assertEquals(32, manager.setFingerPubKey(3, finger.getPublic().getEncoded(), null).getCode());

        CardResult random = manager.getFingerRandom();
        assertEquals(0, random.getCode());
        // Sixteen hex characters, that is 8 random bytes, are what the key must sign.
        assertEquals(16, random.getData().length());
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(finger.getPrivate());
        signer.update(ByteUtils.hexToBytes(random.getData()));
        byte[] signature = signer.sign();
        assertEquals(0, manager.verifyFinger(0, signature).getCode());
        // Flipping the lowest bit of the last byte breaks the signature, and verifyFinger returns
        // 29.
        signature[signature.length - 1] ^= 1;
        CardResult refused = manager.verifyFinger(0, signature);
        assertEquals(29, refused.getCode());
    }

    @Test(timeout = 60000)
    public void smsChannelsOverTheSimPhonebook() throws Exception {
        init();
        TmKeyManager manager = TmKeyManager.getInstance();
        // With no ADN inserted, the phonebook route is not found.
        assertFalse(manager.initSmsChannels(context));
        SimCardHost.insertAdn(context, applet);
        assertTrue(manager.initSmsChannels(context));
        assertTrue(manager.checkSmsChannel());
        // The exchange goes through the phonebook route, yet the caller still names CHANNEL_OMA.
        assertEquals("9000", trans(ChannelType.CHANNEL_OMA, "00A40000024000"));
        assertEquals("0102", trans(ChannelType.CHANNEL_OMA, "00B0000602").substring(0, 4));
    }

    // A second caller comes in while the card still works on the first exchange: each keeps its
    // own command and reply, and only the second of two 00CF polls is answered 9502.
    @Test(timeout = 30000)
    public void callersAtOnceTakeTurns() throws Exception {
        SimCardHost.insertOma(applet);
        init();
        // This primes the count of polls, so the concurrent poll below is the second one.
        trans(ChannelType.CHANNEL_OMA, "00CF000002");   // the first of two polls
        final String[] replies = new String[2];
        Thread select = new Thread(() -> replies[0] = trans(ChannelType.CHANNEL_OMA, "00A40000024000"));
        Thread poll = new Thread(() -> replies[1] = trans(ChannelType.CHANNEL_OMA, "00CF000002"));
        synchronized (applet) {   // the card holds the select until the poll has come in
            select.start();
            // The poll is started only once the select thread is in a timed wait, so its exchange
            // is already under way when the poll comes in.
            while (select.getState() != Thread.State.TIMED_WAITING) {   // waits for the card
                Thread.sleep(5);
            }
            poll.start();
            // The monitor is held a little longer so the poll is queued before the select can
            // finish.
            Thread.sleep(300);
        }
        // Both threads are joined before checking. A reply swapped between them would show as
        // 9502,9000.
        select.join();
        poll.join();
        assertEquals("9000,9502", replies[0] + "," + replies[1]);
    }

    // OMA opens but the applet's select answer is no 9000: no card there, so the SIM phonebook
    // still carries the exchange.
    @Test(timeout = 30000)
    public void adnAfterOmaFoundNoCard() throws Exception {
        ShadowSecureElementService.MockApplet noCard = new ShadowSecureElementService.MockApplet("SIM1", applet.getAid());
        // The select answer is something other than 9000, so OMA opens but finds no card.
        noCard.setSelectResponse(ByteUtils.hexToBytes("6283"));
        ShadowSecureElementService.addMockApplet(noCard);
        TmKeyManager manager = TmKeyManager.getInstance();
        manager.init(context, SimChannel.AID_NXY, channels, listener);
        // Waits until OMA has logged and cardConnState has returned to 0, so inserting the ADN
        // afterwards cannot race the OMA attempt.
        while (TmKeyManager.omaLog.isEmpty() || manager.cardConnState != 0) {   // OMA has given up
            Thread.sleep(10);
        }
        SimCardHost.insertAdn(context, applet);
        assertTrue(manager.initSmsChannels(context));
        assertEquals("9000", trans(ChannelType.CHANNEL_OMA, "00A40000024000"));
    }

    @Test(timeout = 30000)
    public void closeChannelsForgetsTheChannel() throws Exception {
        SimCardHost.insertOma(applet);
        init();
        TmKeyManager.getInstance().closeChannels();
        // After closeChannels, an exchange returns 0001, the same as before any init.
        assertEquals("0001", trans(ChannelType.CHANNEL_OMA, "00A40000024000"));
    }
}
