/*
 * Runs TeIDSignEngine against the SimEidApplet on a SIM card that SimCardHost places behind the
 * OMA or the UICC route. Each test resets the SDK and the card, inserts the applet on one route,
 * then calls eID_GetInfo. That call picks the channel and returns a [01][03] packet.
 * eID_PerformSign is then called on that same engine instance, and its result is checked by
 * verifying an ECDSA signature with the applet's public key. eID_GetInfo has to succeed before
 * eID_PerformSign, because the sign call uses the channel that eID_GetInfo chose.
 */
package cn.telvotec.mobile.opensdk.openapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.telvotec.example.host.SdkHost;
import cn.telvotec.example.host.SimCardHost;
import cn.telvotec.mobile.opensdk.command.SignCmdBuilder;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.openapi.req.ReqParams;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDChannelSelectPolicy;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDChannelSelectPolicyList;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannel;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannelList;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfoList;
import cn.telvotec.stubs.sim.SimEidApplet;

import com.solvetec.eid.simchannel.SimChannel;

import java.security.Signature;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

// TeIDSignEngine's jobs on the eID applet of the SIM card (stand-in applet, handed in by SimCardHost).
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = SimCardHost.UiccShadow.class)
public class TeIDSignEngineSimTest {
    /**
     * assertSignedByApplet reads the relation id as bytes 2 to 33 of the result, so this value
     * must stay 32 characters long or every later offset shifts.
     */
    private static final String RELATION_ID = "0123456789abcdef0123456789abcdef";
    /**
     * Eight bytes in hex. They are both the data at the end of the sign APDU and the message that
     * the signature is verified over, so the two stay in step.
     */
    private static final String DATA = "1122334455667788";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built fresh in setUp for each test, so key pairs and card state never carry over between
     * tests.
     */
    private SimEidApplet applet;

    @Before
    public void setUp() throws Exception {
        // Both resets run before and after each test, because the engine and the SIM host keep
        // state across tests in the same JVM.
        SdkHost.resetSdk();
        SimCardHost.resetSim();
        // The second argument, 0x0102, is 258 in decimal; eIDInfoWithOmaPolicy later expects that
        // value back as the version.
        applet = new SimEidApplet(SimChannel.AID_NXY, 0x0102, "SIMEID01", "0001");
    }

    @After
    public void tearDown() throws Exception {
        SdkHost.resetSdk();
        SimCardHost.resetSim();
    }

    private TeIDSignEngine engine() {
        // Every call goes through eID_GetInstance, so the channel chosen by getInfo is still there
        // for the next eID_PerformSign or eID_GetUsedChannel call.
        return TeIDSignEngine.eID_GetInstance(app);
    }

    private long getInfo(TeIDChannelSelectPolicy policy, StringResult packet) {
        // Requests are made for the test app's own package, with createNow false and no mobile
        // number, because a SIM request needs neither.
        return engine().eID_GetInfo(new ReqParams(app.getPackageName(), policy, false, null), packet);
    }

    // eID_GetInfo's packet: [01][03] and the card id the applet keeps in its card info file.
    private static void assertCarrierPacket(StringResult packet) {
        // With card id "SIMEID01", the decoded packet is 10 bytes: 2 header bytes and 8 id bytes.
        byte[] bytes = ByteUtils.decodeBase64(packet.data);
        assertArrayEquals(new byte[] {1, 3}, Arrays.copyOf(bytes, 2));
        assertEquals("SIMEID01", new String(bytes, 2, bytes.length - 2));
    }

    // The server's sign command: relation id, then the applet's sign APDU 80 2A with its length.
    private static String signCommand() {
        // The 5 header bytes plus 8 data bytes make a 13-byte APDU, and lengthToBytes(13) is
        // placed in front of it.
        byte[] apdu = ByteUtils.hexToBytes("802A9E9A08" + DATA);
        // Chat type 3 is what puts [01][03] at the start of the result packet, matching the header
        // of eID_GetInfo's packet for the SIM.
        return new SignCmdBuilder().addDefaultChatType().addChatType(3).addRelationId(RELATION_ID)
                .addBytes(ByteUtils.lengthToBytes(apdu.length)).addBytes(apdu).build();
    }

    // The result packet [01][03][relation id][04][04][length][answer] carries the applet's signature.
    private void assertSignedByApplet(StringResult result) throws Exception {
        byte[] bytes = ByteUtils.decodeBase64(result.data);
        assertArrayEquals(new byte[] {1, 3}, Arrays.copyOf(bytes, 2));
        // Bytes 2 to 33 hold RELATION_ID as characters.
        assertEquals(RELATION_ID, new String(bytes, 2, 32));
        assertArrayEquals(new byte[] {4, 4}, Arrays.copyOfRange(bytes, 34, 36));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(applet.getSignPublicKey());
        verifier.update(ByteUtils.hexToBytes(DATA));
        // The signature starts at byte 40. The four length bytes at 36 to 39 are not read here.
        // Verification succeeds only if the applet signed exactly DATA with the key that
        // getSignPublicKey returns.
        assertTrue(verifier.verify(Arrays.copyOfRange(bytes, 40, bytes.length)));
    }

    @Test(timeout = 60000)
    public void getInfoAndSignOverOma() throws Exception {
        // Only the OMA route holds the applet, so the CH_OMA policy has a card to open.
        SimCardHost.insertOma(applet);
        StringResult packet = new StringResult();
        assertEquals(0, getInfo(TeIDChannelSelectPolicy.CH_OMA, packet));
        assertCarrierPacket(packet);
        assertEquals(TeIDChannel.CH_OMA, engine().eID_GetUsedChannel());
        StringResult result = new StringResult();
        // The last error is passed as the assertion message, so a failure shows the engine's own
        // reason.
        assertEquals(engine().eID_GetLastError(), 0, engine().eID_PerformSign(signCommand(), result));
        assertSignedByApplet(result);
    }

    @Test(timeout = 60000)
    public void getInfoAndSignOverUicc() throws Exception {
        // The UICC route needs the application context, unlike insertOma.
        SimCardHost.insertUicc(app, applet);
        StringResult packet = new StringResult();
        assertEquals(0, getInfo(TeIDChannelSelectPolicy.CH_UICC, packet));
        assertCarrierPacket(packet);
        assertEquals(TeIDChannel.CH_UICC, engine().eID_GetUsedChannel());
        StringResult result = new StringResult();
        assertEquals(engine().eID_GetLastError(), 0, engine().eID_PerformSign(signCommand(), result));
        assertSignedByApplet(result);
    }

    @Test(timeout = 60000)
    public void autoFallsToTheSim() throws Exception {
        SimCardHost.insertOma(applet);
        StringResult packet = new StringResult();
        // CH_AUTO has only the OMA route answering here, so the channel it settles on must be
        // CH_OMA.
        assertEquals(engine().eID_GetLastError(), 0, getInfo(TeIDChannelSelectPolicy.CH_AUTO, packet));
        assertCarrierPacket(packet);
        assertEquals(TeIDChannel.CH_OMA, engine().eID_GetUsedChannel());
    }

    @Test(timeout = 60000)
    public void channelAvailableListsTheSimChannel() throws Exception {
        SimCardHost.insertOma(applet);
        TeIDChannelList channels = new TeIDChannelList();
        assertTrue(engine().eID_ChannelAvailable(channels));
        // Only membership is checked, so other channels the host reports do not fail the test.
        assertTrue(channels.channels.toString(), channels.channels.contains(TeIDChannel.CH_OMA));
    }

    @Test(timeout = 60000)
    public void eIDInfoWithOmaPolicy() throws Exception {
        SimCardHost.insertOma(applet);
        TeIDInfoList infos = new TeIDInfoList();
        TeIDChannelSelectPolicyList policies = new TeIDChannelSelectPolicyList();
        policies.add(TeIDChannelSelectPolicy.CH_OMA);
        // One policy in, one TeIDInfo out; the channel is reported by its name string, "CH_OMA".
        assertEquals(0, engine().eID_GeteIDInfo(policies, infos));
        assertEquals(1, infos.infoList.size());
        TeIDInfo info = infos.infoList.get(0);
        assertEquals("CH_OMA", info.channel);
        assertEquals("SIMEID01", info.carrierId);
        // "258" is 0x0102, the applet's second constructor argument, written in decimal.
        assertEquals("258", info.version);
    }

    @Test(timeout = 60000)
    public void simChannelAskedWhileNoAppletAnswers() throws Exception {
        StringResult packet = new StringResult();
        // No applet is inserted yet, so opening the OMA channel fails with code 2. The last error
        // tags the route with "OMA->" and carries the channel-open failure text.
        assertEquals(2, getInfo(TeIDChannelSelectPolicy.CH_OMA, packet));
        assertTrue(engine().eID_GetLastError(), engine().eID_GetLastError().contains("OMA->"));
        assertTrue(engine().eID_GetLastError(), engine().eID_GetLastError().contains("OMA模式打开通道失败"));
        // UICC asked on a phone that opens only OMA (no carrier privileges): the SIM side's code RC_0B
        SimCardHost.insertOma(applet);
        // The applet now answers on OMA only, so asking for UICC returns 0x0B with a
        // "UICC->"-tagged error instead of falling back to OMA.
        assertEquals(0x0B, getInfo(TeIDChannelSelectPolicy.CH_UICC, packet));
        assertTrue(engine().eID_GetLastError(), engine().eID_GetLastError().contains("UICC->"));
    }
}
