/*
 * Runs TeIDSignEngine through the ESE, NFC and SMS channels against EidServiceApp, which is
 * installed under a package that an SplServer's service list names for this manufacturer. engine()
 * resets the SDK, installs the app and starts the server, then returns the singleton, so each test
 * begins from a fresh setup. Tests that make the app's service components unbindable check the
 * fallback order. The engine moves from TeIDEngine to IeIDServiceEngine, and then to the next list
 * entry or a wallet's service. Result packets start with [01] and the chat type of the sign
 * command, then carry the relation id and, for ESE, [04][04], a 4-byte length and the answer.
 * Error tests check both the index and the text that eID_GetLastError reports.
 */
package cn.telvotec.mobile.opensdk.openapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import cn.telvotec.example.host.SdkHost;
import cn.telvotec.mobile.opensdk.command.SignCmdBuilder;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.engine.SdkUtils;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.TeIDSignAlg;
import cn.telvotec.mobile.opensdk.openapi.req.ReqParams;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDChannelSelectPolicy;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDChannelSelectPolicyList;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDSignResult;
import cn.telvotec.mobile.opensdk.openapi.resp.SignRequiringData;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannel;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannelList;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfoList;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDResultCode;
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
public class TeIDSignEngineTest {
    private static final String PKG = "com.example.eidapp";
    /**
     * Must stay 32 characters: answerIn reads it from bytes 2 to 33, and the [04][04] marker is
     * expected at 34.
     */
    private static final String RELATION_ID = "0123456789abcdef0123456789abcdef";
    /**
     * 13 bytes in hex. They are the payload of the ESE sign command and the message whose
     * signature is checked.
     */
    private static final String APDU = "00880000081122334455667788";
    /**
     * An 11-digit number that the SMS getInfo accepts. lastErrorAfterHarmlessMistakes uses the
     * same length with a different first digit and gets RC_01.
     */
    private static final String MOBILE_NO = "13800138000";

    private final Application app = RuntimeEnvironment.getApplication();
    private SplServer server;
    private EidServiceApp eidApp;

    private TeIDSignEngine engine(boolean eidAvailable) throws Exception {
        // Uses the default package, which is also the first package in the service list.
        return engine(PKG, eidAvailable);
    }

    private TeIDSignEngine engine(String pkg, boolean eidAvailable) throws Exception {
        // The reset comes first, so a previous test's singleton cannot keep a stale list or bound
        // service.
        SdkHost.resetSdk();
        eidApp = new EidServiceApp(pkg, eidAvailable);
        SdkHost.install(app, eidApp);
        // The list holds two entries for this manufacturer: pkg first, then "com.example.other".
        // performSignThroughTheNextEntrysAppAfterARejectedOne relies on that order.
        server = SdkHost.startSpl(app, SdkHost.serviceList(SdkUtils.getManufacturer(), pkg, "com.example.other"));
        // Called after the server is up, so the engine the test gets sees this list.
        return TeIDSignEngine.eID_GetInstance(app);
    }

    // As if the app no longer had these services: binding them fails.
    private void unbindable(String pkg, String... classNames) {
        for (String className : classNames) {
            // Components are named "cn.telvotec.service." plus the class name, for example
            // cn.telvotec.service.TeIDEngine, so binding that service fails from then on.
            shadowOf(app).declareComponentUnbindable(new ComponentName(pkg, "cn.telvotec.service." + className));
        }
    }

    private void signatureThroughTheApp(TeIDSignEngine engine) throws Exception {
        StringResult packet = new StringResult();
        // CH_ESE with createNow false only works when the app already holds an eID.
        assertEquals(engine.eID_GetLastError(), 0, engine.eID_GetInfo(params(TeIDChannelSelectPolicy.CH_ESE, false, null), packet));
        // The packet is [01][04] followed by the app's id carrier, compared here in hex.
        assertEquals("0104" + eidApp.getIdcarrier(), hexOf(packet.data));
        StringResult result = new StringResult();
        // Chat type 4 matches the ESE header [01][04] that answerIn expects in the result.
        assertEquals(engine.eID_GetLastError(), 0, engine.eID_PerformSign(signCommand(4, ByteUtils.hexToBytes(APDU)), result));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(eidApp.getPublicKey());
        signature.update(ByteUtils.hexToBytes(APDU));
        // Passes only if the app signed the APDU bytes with its own key, whichever of its services
        // carried the call.
        assertTrue(signature.verify(answerIn(result.data)));
    }

    @After
    public void tearDown() throws Exception {
        SdkHost.resetSdk();
        // Stopped after the reset, so no request reaches a server that is gone while the engine is
        // still live.
        server.stop();
    }

    private ReqParams params(TeIDChannelSelectPolicy policy, boolean createNow, String mobileNo) {
        // The caller's package name goes in as the first argument. createNow and mobileNo vary per
        // channel: mobileNo is needed for SMS, and createNow for an ESE app without an eID.
        return new ReqParams(app.getPackageName(), policy, createNow, mobileNo);
    }

    // The relying party's sign command (SignCmdBuilder's format): relation id, then the payload with its length.
    private static String signCommand(int chatType, byte[] payload) {
        // The chat type decides the second header byte of the result, for example 4 gives 0104 and
        // 2 gives 0102.
        return new SignCmdBuilder().addDefaultChatType().addChatType(chatType).addRelationId(RELATION_ID)
                .addBytes(ByteUtils.lengthToBytes(payload.length)).addBytes(payload).build();
    }

    // Checks the ESE result packet [01][04][relation id][04][04][length][answer] and returns the answer.
    private static byte[] answerIn(String packet) {
        byte[] bytes = Base64.getDecoder().decode(packet);
        assertArrayEquals(new byte[] {1, 4}, Arrays.copyOfRange(bytes, 0, 2));
        assertEquals(RELATION_ID, new String(bytes, 2, 32));
        assertArrayEquals(new byte[] {4, 4}, Arrays.copyOfRange(bytes, 34, 36));
        // The 4 bytes at 36 to 39 must equal the rest of the packet's length. A 64-byte answer
        // gives a 104-byte packet and a length of 64.
        assertEquals(bytes.length - 40, ByteUtils.bytesToInt(Arrays.copyOfRange(bytes, 36, 40)));
        return Arrays.copyOfRange(bytes, 40, bytes.length);
    }

    private static String hexOf(String base64) {
        // Packets arrive in Base64. The tests compare their hex form so that header bytes such as
        // 0104 can be read straight off.
        return ByteUtils.bytesToHex(Base64.getDecoder().decode(base64));
    }

    @Test(timeout = 30000)
    public void getInfoThenPerformSignOverEseThroughTheBoundApp() throws Exception {
        TeIDSignEngine engine = engine(true);
        // With both services bindable, the engine reaches the app through TeIDEngine.
        signatureThroughTheApp(engine);
        assertEquals(TeIDChannel.CH_ESE, engine.eID_GetUsedChannel());
    }

    @Test(timeout = 30000)
    public void performSignThroughIeIDServiceEngineWhenTheAppHasNoTeIDEngine() throws Exception {
        TeIDSignEngine engine = engine(true);
        // Only TeIDEngine is unbindable, so the signature has to come through IeIDServiceEngine.
        unbindable(PKG, "TeIDEngine");
        signatureThroughTheApp(engine);
    }

    // The first entry's app holds no eID and has no TeIDEngine; the second entry's app holds one.
    @Test(timeout = 30000)
    public void performSignThroughTheNextEntrysAppAfterARejectedOne() throws Exception {
        TeIDSignEngine engine = engine(false);
        // The first app holds no eID and has only IeIDServiceEngine left.
        unbindable(PKG, "TeIDEngine");
        // The second list entry's package is now installed with an eID, so the same engine must
        // move on to it.
        eidApp = new EidServiceApp("com.example.other", true);
        SdkHost.install(app, eidApp);
        signatureThroughTheApp(engine);
    }

    @Test(timeout = 30000)
    public void performSignThroughTheVivoWalletsPayService() throws Exception {
        TeIDSignEngine engine = engine("com.vivo.wallet", true);
        // Both telvotec services are unbindable under the wallet's package, so only the wallet's
        // own service is left to sign.
        unbindable("com.vivo.wallet", "TeIDEngine", "IeIDServiceEngine");
        signatureThroughTheApp(engine);
    }

    @Test(timeout = 30000)
    public void getInfoCreatesTheEidThenPerformSignThroughHuaweiWallet() throws Exception {
        // Set before engine(), because engine() reads SdkUtils.getManufacturer() to build the
        // service list.
        ShadowBuild.setManufacturer("HUAWEI");
        TeIDSignEngine engine = engine(false);
        StringResult packet = new StringResult();
        assertEquals(0, engine.eID_GetInfo(params(TeIDChannelSelectPolicy.CH_ESE, true, null), packet));
        // substring(4) drops the 0104 header, leaving the id carrier: 16 hex characters, that is 8
        // bytes.
        String idcarrier = hexOf(packet.data).substring(4);
        assertEquals(16, idcarrier.length());

        StringResult result = new StringResult();
        assertEquals(0, engine.eID_PerformSign(signCommand(4, ByteUtils.hexToBytes(APDU)), result));
        // Here the answer is EIDAuthApi.sha256 over the id carrier followed by the APDU, both in
        // hex, rather than an ECDSA signature.
        assertEquals(EIDAuthApi.sha256(idcarrier + APDU), ByteUtils.bytesToHex(answerIn(result.data)));
    }

    @Test(timeout = 30000)
    public void nfcPacketParseAndPackTheCallersSignature() throws Exception {
        TeIDSignEngine engine = engine(true);
        StringResult packet = new StringResult();
        assertEquals(0, engine.eID_GetInfo(params(TeIDChannelSelectPolicy.CH_NFC, false, null), packet));
        // NFC's packet is the bare header 0101 with no identifier after it.
        assertEquals("0101", hexOf(packet.data));

        SignRequiringData data = new SignRequiringData();
        // Parsing only unpacks the command: it returns the relation id and the UTF-8 text to sign,
        // and the caller signs the text itself.
        assertEquals(0, engine.eID_ParseSignRequiringData(signCommand(1, "text to sign".getBytes("UTF-8")), data));
        assertEquals(RELATION_ID, data.getRelationId());
        assertEquals("text to sign", data.getDataToSign());

        StringResult result = new StringResult();
        TeIDSignResult sign = new TeIDSignResult(data.getRelationId(), "A1B2", TeIDSignAlg.TEID_ALG_SM3_WITH_SM2.getValue(), "SN", "CA", "9");
        assertEquals(0, engine.eID_PerformSign(sign, result));
        // After 0101 and the relation id come the algorithm byte 02 (the SM3 with SM2 value), then
        // serial, CA and version each with a one-byte length in front. Last come [04][04], the
        // length 00000002 and the two bytes A1B2.
        assertEquals("0101" + ByteUtils.bytesToHex(RELATION_ID.getBytes("UTF-8")) + "02" + "02534E" + "024341" + "0139"
                + "040400000002A1B2", hexOf(result.data));
    }

    @Test(timeout = 30000)
    public void smsPacketThenPerformSignEchoesTheRelationId() throws Exception {
        TeIDSignEngine engine = engine(true);
        StringResult packet = new StringResult();
        assertEquals(0, engine.eID_GetInfo(params(TeIDChannelSelectPolicy.CH_SMS, false, MOBILE_NO), packet));
        // The SMS packet is 0102 followed by the mobile number's UTF-8 bytes.
        assertEquals("0102" + ByteUtils.bytesToHex(MOBILE_NO.getBytes("UTF-8")), hexOf(packet.data));

        StringResult result = new StringResult();
        assertEquals(0, engine.eID_PerformSign(signCommand(2, ByteUtils.hexToBytes(APDU)), result));
        // Over SMS the sign result echoes only the relation id, with no answer bytes.
        assertEquals("0102" + ByteUtils.bytesToHex(RELATION_ID.getBytes("UTF-8")), hexOf(result.data));
        assertEquals(TeIDChannel.CH_SMS, engine.eID_GetUsedChannel());
    }

    @Test(timeout = 30000)
    public void channelAvailableFindsTheBoundApp() throws Exception {
        TeIDChannelList channels = new TeIDChannelList();
        TeIDSignEngine engine = engine(true);
        // Reporting the NFC feature adds CH_NFC after CH_ESE, and the list order is checked.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        assertTrue(engine.eID_ChannelAvailable(channels));
        assertEquals(Arrays.asList(TeIDChannel.CH_ESE, TeIDChannel.CH_NFC), channels.channels);
    }

    // Once the app can no longer be bound, the abilities it reported before must not count.
    @Test(timeout = 30000)
    public void eseIsGoneOnceTheAppCannotBeBound() throws Exception {
        TeIDSignEngine engine = engine(true);
        // The command is built up front so it can be reused once the services are gone.
        String command = signCommand(4, ByteUtils.hexToBytes(APDU));
        signatureThroughTheApp(engine);
        unbindable(PKG, "TeIDEngine", "IeIDServiceEngine");
        TeIDChannelList channels = new TeIDChannelList();
        assertFalse(engine.eID_ChannelAvailable(channels));
        // Channel checks fail with RC_0A once neither service of the app binds, even though an
        // earlier sign succeeded.
        assertEquals(TeIDResultCode.RC_0A.getMeaning(), engine.eID_GetLastError());
        assertEquals(TeIDResultCode.RC_0A.getIndex(), engine.eID_PerformSign(command, new StringResult()));
        assertEquals(TeIDResultCode.RC_07.getIndex(), engine.eID_GetInfo(params(TeIDChannelSelectPolicy.CH_ESE, false, null), new StringResult()));
        // GetInfo fails with RC_07, and its message says that ESE has no usable eID.
        assertEquals(TeIDResultCode.RC_07.getMeaning() + "(ESE->无可用的eID)", engine.eID_GetLastError());
    }

    @Test(timeout = 30000)
    public void getInfoOverEseCreatesTheAppsEidOnlyWithCreateNow() throws Exception {
        TeIDSignEngine engine = engine(false);
        // Without createNow, an app with no eID gets RC_02. The message says ESE eID is not
        // supported on this device.
        assertEquals(TeIDResultCode.RC_02.getIndex(), engine.eID_GetInfo(params(TeIDChannelSelectPolicy.CH_ESE, false, null), new StringResult()));
        assertEquals(TeIDResultCode.RC_02.getMeaning() + "(ESE->当前设备暂不支持ESE eID)", engine.eID_GetLastError());
        // The failed call must not have created an id carrier.
        assertTrue(eidApp.getIdcarrier().isEmpty());
        StringResult packet = new StringResult();
        // With createNow, the same call creates the eID, and the packet carries the new id
        // carrier.
        assertEquals(0, engine.eID_GetInfo(params(TeIDChannelSelectPolicy.CH_ESE, true, null), packet));
        assertEquals("0104" + eidApp.getIdcarrier(), hexOf(packet.data));
    }

    @Test(timeout = 30000)
    public void appReqCodeInBothForms() throws Exception {
        TeIDSignEngine engine = engine(true);
        StringResult code = new StringResult();
        assertEquals(0, engine.eID_GeteIDAppReqCode(code));
        StringResult digId = new StringResult();
        assertEquals(0, engine.eID_GeteIDDigId(digId));
        assertEquals(32, code.data.length());
        // Both calls yield the same 32-character code.
        assertEquals(code.data, digId.data);
    }

    // serviceId only matters for ESE; an NFC request without one must not break the ESE calls after it.
    @Test(timeout = 30000)
    public void appReqCodeAfterAnNfcRequestWithoutServiceId() throws Exception {
        TeIDSignEngine engine = engine(true);
        // A null package name stands in the serviceId position of ReqParams for this NFC request.
        assertEquals(0, engine.eID_GetInfo(new ReqParams(null, TeIDChannelSelectPolicy.CH_NFC, false, null), new StringResult()));
        StringResult code = new StringResult();
        assertEquals(0, engine.eID_GeteIDAppReqCode(code));
        assertEquals(32, code.data.length());
    }

    @Test(timeout = 30000)
    public void eidInfoOfTheBoundApp() throws Exception {
        TeIDInfoList infos = new TeIDInfoList();
        TeIDSignEngine engine = engine(true);
        assertEquals(0, engine.eID_GeteIDInfo(new TeIDChannelSelectPolicyList().add(TeIDChannelSelectPolicy.CH_ESE), infos));
        assertEquals(1, infos.infoList.size());
        // The id carrier reported by eID_GeteIDInfo is the one the app holds.
        assertEquals(eidApp.getIdcarrier(), infos.infoList.get(0).getIdcarrier());
    }

    @Test(timeout = 30000)
    public void lastErrorAfterHarmlessMistakes() throws Exception {
        TeIDSignEngine engine = engine(true);
        // Before any successful eID_GetInfo there is no channel. The last error is RC_0A and asks
        // for eID_GetInfo to be called successfully first.
        assertNull(engine.eID_GetUsedChannel());
        assertEquals(TeIDResultCode.RC_0A.getMeaning() + "(请先成功调用eID_GetInfo)", engine.eID_GetLastError());
        // Signing before eID_GetInfo gives RC_05.
        assertEquals(TeIDResultCode.RC_05.getIndex(), engine.eID_PerformSign(signCommand(4, ByteUtils.hexToBytes(APDU)), new StringResult()));
        assertEquals(TeIDResultCode.RC_05.getMeaning(), engine.eID_GetLastError());
        // This number differs from MOBILE_NO only in its first digit and is refused with RC_01,
        // with a message naming the phone number in params.
        assertEquals(TeIDResultCode.RC_01.getIndex(), engine.eID_GetInfo(params(TeIDChannelSelectPolicy.CH_SMS, false, "23800138000"), new StringResult()));
        assertEquals(TeIDResultCode.RC_01.getMeaning() + "(参数params的手机号无效)", engine.eID_GetLastError());
    }

    @Test(timeout = 30000)
    public void signCommandsOnTheWrongChannelOrMalformed() throws Exception {
        TeIDSignEngine engine = engine(true);
        engine.eID_GetInfo(params(TeIDChannelSelectPolicy.CH_SMS, false, MOBILE_NO), new StringResult());
        // After SMS getInfo, a chat type 1 command is refused with RC_07.
        assertEquals(TeIDResultCode.RC_07.getIndex(), engine.eID_ParseSignRequiringData(signCommand(1, new byte[] {1}), new SignRequiringData()));
        String tooShort = Base64.getEncoder().encodeToString(new byte[] {1, 2, 3});
        // Three bytes cannot hold the header and relation id, so the result is RC_06 with a
        // message that signCmd is too short.
        assertEquals(TeIDResultCode.RC_06.getIndex(), engine.eID_PerformSign(tooShort, new StringResult()));
        assertEquals(TeIDResultCode.RC_06.getMeaning() + "(signCmd的长度不够)", engine.eID_GetLastError());

        engine.eID_GetInfo(params(TeIDChannelSelectPolicy.CH_NFC, false, null), new StringResult());
        // After NFC getInfo, a chat type 4 command is refused with RC_07.
        assertEquals(TeIDResultCode.RC_07.getIndex(), engine.eID_PerformSign(signCommand(4, ByteUtils.hexToBytes(APDU)), new StringResult()));
        TeIDSignResult autoAlg = new TeIDSignResult(RELATION_ID, "A1B2", TeIDSignAlg.TEID_ALG_AUTO.getValue(), "SN", "CA", "9");
        // TEID_ALG_AUTO is refused in a sign result with RC_01, naming the eIDSignAlg of
        // signResult.
        assertEquals(TeIDResultCode.RC_01.getIndex(), engine.eID_PerformSign(autoAlg, new StringResult()));
        assertEquals(TeIDResultCode.RC_01.getMeaning() + "(参数signResult的eIDSignAlg不支持)", engine.eID_GetLastError());
    }
}
