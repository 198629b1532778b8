/*
 * Robolectric tests drive TeIDAuthEngine end to end, against an EidServiceApp installed through
 * SdkHost and an SplServer whose service list names the manufacturer, PKG and a second package.
 * Each test first calls engine(), which resets the SDK, installs the app with or without an eID,
 * starts the server and returns the engine; tearDown resets the SDK again and stops that server.
 * The cases cover the abilities tag, eID creation, request packets and authentication, the status
 * list and request codes, fallback to another app, release of a bound app, error text and the
 * EIDAuthApi path.
 */
package cn.telvotec.mobile.opensdk.authapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import cn.telvotec.example.host.SdkHost;
import cn.telvotec.mobile.opensdk.command.EIdCmdBuilder;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.engine.SdkUtils;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.stubs.eidapp.EidServiceApp;
import cn.telvotec.stubs.spl.SplServer;

import com.huawei.wallet.eidsdk.EIDAuthApi;

import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class TeIDAuthEngineTest {
    private static final String PKG = "com.example.eidapp";
    private static final String RELATION_ID = "0123456789abcdef0123456789abcdef";
    /**
     * These are the hex command bytes that the app signs or hashes; authCommand wraps them, and
     * the checks compare answers against them.
     */
    private static final String APDU = "00880000081122334455667788";

    private final Application app = RuntimeEnvironment.getApplication();
    private SplServer server;
    private EidServiceApp eidApp;

    /**
     * Every test must call this before tearDown runs, because it is the only place where server is
     * set. With eidAvailable false the installed app holds no eID until eID_Create gives it one.
     */
    private TeIDAuthEngine engine(boolean eidAvailable) throws Exception {
        SdkHost.resetSdk();
        eidApp = new EidServiceApp(PKG, eidAvailable);
        SdkHost.install(app, eidApp);
        // The list reads the manufacturer at call time, so a test that changes ShadowBuild's
        // manufacturer must do so before calling engine().
        server = SdkHost.startSpl(app, SdkHost.serviceList(SdkUtils.getManufacturer(), PKG, "com.example.other"));
        return TeIDAuthEngine.eID_GetInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        SdkHost.resetSdk();
        server.stop();
    }

    private ReqParams params(TeIDTypeSelectPolicy policy, boolean createNow) {
        // The package name is passed as the service id; an empty id is rejected with RC_01, as
        // lastErrorAfterHarmlessMistakes shows.
        return new ReqParams(app.getPackageName(), policy, GuiEnvTypeSelectPolicy.TYPE_AUTO, createNow);
    }

    // The relying party's command: relation id, then the APDU with its length (EIdCmdBuilder's format).
    private static String authCommand() {
        byte[] apdu = ByteUtils.hexToBytes(APDU);
        // Worked size: APDU is 26 hex characters, so the length written ahead of it is 13.
        return new EIdCmdBuilder().addDefaultChatType().addChatType(4).addRelationId(RELATION_ID)
                .addBytes(ByteUtils.lengthToBytes(apdu.length)).addBytes(apdu).build();
    }

    // Checks the response packet [01][04][relation id][04][04][length][answer] and returns the answer.
    private static byte[] answerIn(String packet) {
        byte[] bytes = Base64.getDecoder().decode(packet);
        // Offsets: bytes 0-1 are 01 04, bytes 2-33 hold the 32-character relation id as text,
        // bytes 34-35 are 04 04, bytes 36-39 hold the answer length, and the answer starts at byte
        // 40, so a 70-byte answer gives a 110-byte packet.
        assertArrayEquals(new byte[] {1, 4}, Arrays.copyOfRange(bytes, 0, 2));
        assertEquals(RELATION_ID, new String(bytes, 2, 32));
        assertArrayEquals(new byte[] {4, 4}, Arrays.copyOfRange(bytes, 34, 36));
        assertEquals(bytes.length - 40, ByteUtils.bytesToInt(Arrays.copyOfRange(bytes, 36, 40)));
        return Arrays.copyOfRange(bytes, 40, bytes.length);
    }

    /**
     * The 30000 ms timeout makes a bind or server exchange that never finishes fail the test
     * instead of hanging the run.
     */
    @Test(timeout = 30000)
    public void abilitiesTagOfTheBoundApp() throws Exception {
        TeIDAbilitiesTagResult result = new TeIDAbilitiesTagResult();
        assertEquals(0, engine(true).eID_GetAbilitiesTag(params(TeIDTypeSelectPolicy.TYPE_ESE, false), result));
        assertEquals(TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID, result.tag);
    }

    @Test(timeout = 30000)
    public void createMakesTheEidAvailable() throws Exception {
        TeIDAuthEngine engine = engine(false);
        assertEquals(0, engine.eID_Create(params(TeIDTypeSelectPolicy.TYPE_ESE, false)));
        // eID_Create must leave an idcarrier in the app, and the same engine must then report the
        // eID as available.
        assertFalse(eidApp.getIdcarrier().isEmpty());
        TeIDAbilitiesTagResult result = new TeIDAbilitiesTagResult();
        engine.eID_GetAbilitiesTag(params(TeIDTypeSelectPolicy.TYPE_ESE, false), result);
        assertEquals(TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID, result.tag);
    }

    @Test(timeout = 30000)
    public void buildReqPacketThenAuthThroughTheBoundApp() throws Exception {
        TeIDAuthEngine engine = engine(true);
        StringResult packet = new StringResult();
        assertEquals(0, engine.eID_BuildReqPacket(params(TeIDTypeSelectPolicy.TYPE_ESE, false), packet));
        // The decoded packet is 01 04 followed by the app's idcarrier, compared as hex.
        assertEquals("0104" + eidApp.getIdcarrier(), ByteUtils.bytesToHex(Base64.getDecoder().decode(packet.data)));
        // Building the packet sets the used type to ESE; without a packet first, eID_Auth returns
        // RC_05.
        assertEquals(TeIDType.TYPE_ESE, engine.eID_GetUsedType());

        StringResult response = new StringResult();
        assertEquals(0, engine.eID_Auth(authCommand(), response));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(eidApp.getPublicKey());
        signature.update(ByteUtils.hexToBytes(APDU));
        // The answer must be a SHA256withECDSA signature over the raw APDU bytes that verifies
        // under the app's public key.
        assertTrue(signature.verify(answerIn(response.data)));
    }

    @Test(timeout = 30000)
    public void statusListAndAppReqCodeInBothForms() throws Exception {
        TeIDAuthEngine engine = engine(true);
        TeIDStatusList list = new TeIDStatusList();
        assertEquals(0, engine.eID_GeteIDStatusList(params(TeIDTypeSelectPolicy.TYPE_AUTO, false), list));
        assertEquals(1, list.statusList.size());
        TeIDStatus status = list.statusList.get(0);
        assertEquals(TeIDType.TYPE_ESE, status.geteIDType());
        assertEquals(TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID, status.geteIDAbilitiesTag());
        assertEquals(eidApp.getIdcarrier(), status.geteIDInfo().getIdcarrier());

        StringResult byStatus = new StringResult();
        assertEquals(0, engine.eID_GeteIDAppReqCode(status, byStatus));
        StringResult byPolicy = new StringResult();
        assertEquals(0, engine.eID_GeteIDAppReqCode(params(TeIDTypeSelectPolicy.TYPE_ESE, false), byPolicy));
        assertEquals(32, byStatus.data.length());
        // Asking by status and asking by policy must give the same 32-character code.
        assertEquals(byStatus.data, byPolicy.data);
    }

    // The first entry's app holds no eID and has no TeIDEngine; the second entry's app holds one.
    @Test(timeout = 30000)
    public void buildReqPacketTakesTheNextEntrysAppAfterARejectedOne() throws Exception {
        TeIDAuthEngine engine = engine(false);
        // Robolectric refuses to bind PKG's TeIDEngine, and eidApp is then replaced by the second
        // package's app, so the expected idcarrier is that app's.
        shadowOf(app).declareComponentUnbindable(new ComponentName(PKG, "cn.telvotec.service.TeIDEngine"));
        eidApp = new EidServiceApp("com.example.other", true);
        SdkHost.install(app, eidApp);
        StringResult packet = new StringResult();
        assertEquals(0, engine.eID_BuildReqPacket(params(TeIDTypeSelectPolicy.TYPE_ESE, false), packet));
        assertEquals("0104" + eidApp.getIdcarrier(), ByteUtils.bytesToHex(Base64.getDecoder().decode(packet.data)));
    }

    // The eID is gone from the app after the status list was taken: no code, and the app is released.
    @Test(timeout = 30000)
    public void appReqCodeByStatusReleasesTheAppWhoseEidIsGone() throws Exception {
        TeIDAuthEngine engine = engine(true);
        TeIDStatusList list = new TeIDStatusList();
        assertEquals(0, engine.eID_GeteIDStatusList(params(TeIDTypeSelectPolicy.TYPE_AUTO, false), list));
        SdkHost.install(app, new EidServiceApp(PKG, false));
        // Bound connections are counted after the status list and before the call; an equal count
        // afterwards means the call unbound whatever it had bound for the app.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        assertEquals(TeIDResultCode.RC_09.getIndex(), engine.eID_GeteIDAppReqCode(list.statusList.get(0), new StringResult()));
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test(timeout = 30000)
    public void lastErrorAfterHarmlessMistakes() throws Exception {
        TeIDAuthEngine engine = engine(true);
        // eID_Auth before any request packet fails with RC_05 and leaves the used type at
        // TYPE_NONE.
        assertEquals(TeIDResultCode.RC_05.getIndex(), engine.eID_Auth(authCommand(), new StringResult()));
        assertEquals(TeIDResultCode.RC_05.getMeaning(), engine.eID_GetLastError());
        assertEquals(TeIDType.TYPE_NONE, engine.eID_GetUsedType());
        ReqParams noServiceId = new ReqParams("", TeIDTypeSelectPolicy.TYPE_ESE, GuiEnvTypeSelectPolicy.TYPE_AUTO, false);
        assertEquals(TeIDResultCode.RC_01.getIndex(), engine.eID_GetAbilitiesTag(noServiceId, new TeIDAbilitiesTagResult()));
        // For RC_01 the last error adds the reason, here the invalid serviceId, to the meaning of
        // the code.
        assertEquals(TeIDResultCode.RC_01.getMeaning() + "(参数params的serviceId无效)", engine.eID_GetLastError());
    }

    @Test(timeout = 30000)
    public void abilitiesBuildReqPacketAndAuthThroughHuaweiWallet() throws Exception {
        // The manufacturer changes before engine(), so the service list starts with it; with no
        // eID installed the engine reports TEID_NOT_AVAILABLE_SUPPORT_ALL.
        ShadowBuild.setManufacturer("HUAWEI");
        TeIDAuthEngine engine = engine(false);
        TeIDAbilitiesTagResult tag = new TeIDAbilitiesTagResult();
        assertEquals(0, engine.eID_GetAbilitiesTag(params(TeIDTypeSelectPolicy.TYPE_ESE, false), tag));
        assertEquals(TeIDAbilitiesTag.TEID_NOT_AVAILABLE_SUPPORT_ALL, tag.tag);

        StringResult packet = new StringResult();
        // With createNow true BuildReqPacket succeeds although the app was installed without an
        // eID; the idcarrier is the packet hex after its first 4 characters (the bytes 01 04) and
        // must be 16 characters long.
        assertEquals(0, engine.eID_BuildReqPacket(params(TeIDTypeSelectPolicy.TYPE_ESE, true), packet));
        String idcarrier = ByteUtils.bytesToHex(Base64.getDecoder().decode(packet.data)).substring(4);
        assertEquals(16, idcarrier.length());

        StringResult response = new StringResult();
        assertEquals(0, engine.eID_Auth(authCommand(), response));
        // The answer must equal EIDAuthApi.sha256 of the idcarrier hex and the APDU hex joined
        // into one string.
        assertEquals(EIDAuthApi.sha256(idcarrier + APDU), ByteUtils.bytesToHex(answerIn(response.data)));
    }
}
