/*
 * Runs the SDK's main flows end to end in one Robolectric test. It prints each return code and
 * output and makes no assertions. run calls six flows in a fixed order: SM3 and SM4 on local data,
 * a service-list fetch from an SplServer on loopback, TeIDAuthEngine and then TeIDSignEngine over
 * ESE through an installed EidServiceApp, a CardSigner session on a StandInCard, and the SIM eID
 * applet over OMA. The spl, auth, signEse and simChannel flows each call SdkHost.resetSdk first,
 * because the SDK's singletons outlive the Application that Robolectric supplies. Flows that start
 * an SplServer stop it at the end.
 */
package cn.telvotec.example;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.telvotec.example.host.SdkHost;
import cn.telvotec.example.host.SimCardHost;
import cn.telvotec.mobile.opensdk.authapi.GuiEnvTypeSelectPolicy;
import cn.telvotec.mobile.opensdk.authapi.ReqParams;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTagResult;
import cn.telvotec.mobile.opensdk.authapi.TeIDAuthEngine;
import cn.telvotec.mobile.opensdk.authapi.TeIDTypeSelectPolicy;
import cn.telvotec.mobile.opensdk.cardsession.CardSigner;
import cn.telvotec.mobile.opensdk.command.EIdCmdBuilder;
import cn.telvotec.mobile.opensdk.command.SignCmdBuilder;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.CipherHelper;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.HashDigest;
import cn.telvotec.mobile.opensdk.defines.CardInfo;
import cn.telvotec.mobile.opensdk.defines.VerifyResult;
import cn.telvotec.mobile.opensdk.engine.SdkUtils;
import cn.telvotec.mobile.opensdk.engine.SplManager;
import cn.telvotec.mobile.opensdk.openapi.TeIDSignEngine;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.HashDataFrom;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.PinResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.SignResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.TeIDCertInfo;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.TeIDSignAlg;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDChannelSelectPolicy;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.spl.AppEntry;
import cn.telvotec.stubs.card.StandInCard;
import cn.telvotec.stubs.card.StandInCardReader;
import cn.telvotec.stubs.eidapp.EidServiceApp;
import cn.telvotec.stubs.sim.SimEidApplet;
import cn.telvotec.stubs.spl.SplServer;

import com.solvetec.eid.constant.ChannelType;
import com.solvetec.eid.manager.TmKeyManager;
import com.solvetec.eid.simchannel.SimChannel;

import java.security.Security;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's main flows on their own input, run under Robolectric as the Android host:
 * mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        // The flows run one after another on the test thread. None catches exceptions, so a throw
        // in one flow skips every later flow and fails the test.
        crypto();
        spl();
        auth();
        signEse();
        cardSigner();
        simChannel();
    }

    private void crypto() {
        HashDigest sm3 = new HashDigest();
        // reset puts the digest in its initial state before the input is fed. The 32-byte buffer
        // matches SM3's 256-bit digest, which doFinal writes into out.
        sm3.reset();
        sm3.update("abc".getBytes());
        byte[] out = new byte[32];
        sm3.doFinal(out);
        System.out.println("SM3(\"abc\") = " + ByteUtils.bytesToHex(out));
        // The 32 hex digits give a 16-byte key, which is exactly one SM4 block. Encrypting the key
        // under itself with no padding needs input that is a whole number of 16-byte blocks, and
        // this input is.
        byte[] key = ByteUtils.hexToBytes("0123456789abcdeffedcba9876543210");
        System.out.println("SM4(key, key) = " + ByteUtils.bytesToHex(CipherHelper.encryptSm4NoPadding(key, key)));
    }

    // The service list pulled from the stand-in SPL server on loopback.
    private void spl() throws Exception {
        SdkHost.resetSdk();
        Application app = RuntimeEnvironment.getApplication();
        // The same manufacturer string goes into the list's device_by entry and into handleSpl, so
        // the device entry in the served JSON is keyed by this device.
        String manufacturer = SdkUtils.getManufacturer();
        SplServer server = SdkHost.startSpl(app, SdkHost.serviceList(manufacturer, "com.example.eidapp", "com.example.wallet"));
        // Each AppEntry printed is one the SDK built from the JSON served by the SplServer that
        // startSpl registered under the "spl" setting.
        for (AppEntry entry : SplManager.getInstance(app).handleSpl(manufacturer, "all", false)) {
            System.out.println("SPL entry: " + entry.getAppName() + " " + entry.getPkgNameList() + " " + entry.getChannel());
        }
        server.stop();
    }

    // TeIDAuthEngine through the eID service app stand-in found in the service list.
    private void auth() throws Exception {
        SdkHost.resetSdk();
        Application app = RuntimeEnvironment.getApplication();
        // The install runs before the engine is created so that explicit binds to
        // com.example.eidapp reach EidServiceApp's binders. The package name matches the pkg_name
        // given to serviceList.
        SdkHost.install(app, new EidServiceApp("com.example.eidapp", true));
        SplServer server = SdkHost.startSpl(app, SdkHost.serviceList(SdkUtils.getManufacturer(), "com.example.eidapp", "com.example.wallet"));
        TeIDAuthEngine engine = TeIDAuthEngine.eID_GetInstance(app);
        // This is authapi.ReqParams: the service ID is this app's package name, the eID type is
        // ESE, the GUI environment is automatic and createNow is false.
        ReqParams params = new ReqParams(app.getPackageName(), TeIDTypeSelectPolicy.TYPE_ESE, GuiEnvTypeSelectPolicy.TYPE_AUTO, false);

        TeIDAbilitiesTagResult tag = new TeIDAbilitiesTagResult();
        // Out-parameter pattern: the call returns the result code and fills tag.tag, which stays
        // null if nothing is set.
        System.out.println("eID_GetAbilitiesTag = " + engine.eID_GetAbilitiesTag(params, tag) + ", tag = " + tag.tag);
        StringResult packet = new StringResult();
        // TeIDResultCode.RC_05 is the code for a missing successful eID_BuildReqPacket, so this
        // call comes before eID_Auth.
        System.out.println("eID_BuildReqPacket = " + engine.eID_BuildReqPacket(params, packet) + ", packet = " + packet.data);
        byte[] apdu = ByteUtils.hexToBytes("00880000081122334455667788");
        // The command is the default chat type, chat type 4, a 32-hex-digit relation ID, then the
        // APDU with a lengthToBytes prefix. The 26 hex digits make 13 bytes, so the prefix is 04
        // 00 00 00 0D.
        String command = new EIdCmdBuilder().addDefaultChatType().addChatType(4).addRelationId("0123456789abcdef0123456789abcdef")
                .addBytes(ByteUtils.lengthToBytes(apdu.length)).addBytes(apdu).build();
        StringResult response = new StringResult();
        System.out.println("eID_Auth = " + engine.eID_Auth(command, response) + ", response = " + response.data);
        // The reset runs again before the server stops, so the next flow builds its engines from
        // fresh singletons.
        SdkHost.resetSdk();
        server.stop();
    }

    // TeIDSignEngine over ESE: request packet, then the relying party's sign command, through the eID service app stand-in.
    private void signEse() throws Exception {
        SdkHost.resetSdk();
        Application app = RuntimeEnvironment.getApplication();
        SdkHost.install(app, new EidServiceApp("com.example.eidapp", true));
        SplServer server = SdkHost.startSpl(app, SdkHost.serviceList(SdkUtils.getManufacturer(), "com.example.eidapp", "com.example.wallet"));
        TeIDSignEngine engine = TeIDSignEngine.eID_GetInstance(app);
        // The fully qualified name is needed because authapi.ReqParams is imported under the same
        // simple name. Here the policy is CH_ESE and the last argument is null.
        cn.telvotec.mobile.opensdk.openapi.req.ReqParams params = new cn.telvotec.mobile.opensdk.openapi.req.ReqParams(
                app.getPackageName(), TeIDChannelSelectPolicy.CH_ESE, false, null);

        StringResult packet = new StringResult();
        System.out.println("eID_GetInfo = " + engine.eID_GetInfo(params, packet) + ", packet = " + packet.data);
        byte[] apdu = ByteUtils.hexToBytes("00880000081122334455667788");
        // The layout is the same as in auth, built with SignCmdBuilder: chat type 4 and the
        // 13-byte APDU behind the prefix 04 00 00 00 0D.
        String command = new SignCmdBuilder().addDefaultChatType().addChatType(4).addRelationId("0123456789abcdef0123456789abcdef")
                .addBytes(ByteUtils.lengthToBytes(apdu.length)).addBytes(apdu).build();
        StringResult result = new StringResult();
        System.out.println("eID_PerformSign = " + engine.eID_PerformSign(command, result) + ", result = " + result.data);
        SdkHost.resetSdk();
        server.stop();
    }

    private void cardSigner() throws Exception {
        // The JDK reads the javax.security.cert implementation from this property (Android has its own).
        Security.setProperty("cert.provider.x509v1", "cn.telvotec.stubs.cert.X509V1CertImpl");
        // The calls follow the session order: connect, open, read info and certificate, verify the
        // PIN, sign, verify the signature, release, disconnect. The flow touches none of the SDK
        // singletons, so it does no resetSdk.
        CardSigner signer = new CardSigner();
        System.out.println("connectReader = " + signer.connectReader(new StandInCardReader(new StandInCard(false))));
        System.out.println("openCard = " + signer.openCard());
        CardInfo info = new CardInfo();
        System.out.println("getBasicInfo = " + signer.getBasicInfo(info) + ", cardId " + ByteUtils.bytesToHex(info.cardId));
        TeIDCertInfo cert = new TeIDCertInfo();
        System.out.println("getSignPublicKeyByCert = " + signer.getSignPublicKeyByCert(cert) + ", subject " + cert.getSubject()
                + ", issuer " + cert.getIssuer() + ", SN " + cert.getSN());
        PinResult pin = new PinResult();
        // The label marks 000000 as the wrong PIN. The return code is printed in hex, and
        // pin.retryNum holds the retry count the call writes back.
        System.out.println("verifyPin(wrong) = " + Long.toHexString(signer.verifyPin("000000", pin)) + ", retries left " + pin.retryNum);
        // StandInCard.PIN is the PIN the card class defines, passed right after the failed
        // attempt.
        System.out.println("verifyPin = " + signer.verifyPin(StandInCard.PIN, pin));
        byte[] message = "message to sign".getBytes();
        // The signing is started with HashDataFrom.EXTERNAL, and the message bytes follow through
        // updateSigning before finishSign fills signature.
        System.out.println("startSigning = " + signer.startSigning(TeIDSignAlg.TEID_ALG_AUTO, HashDataFrom.EXTERNAL, false));
        System.out.println("updateSigning = " + signer.updateSigning(message));
        SignResult signature = new SignResult();
        System.out.println("finishSign = " + signer.finishSign(signature) + ", " + signature.alg + " " + ByteUtils.bytesToHex(signature.data));
        // The SignResult filled by finishSign goes back in, and the same message is fed to
        // updateSign, so finishVerify runs over the signature just produced.
        System.out.println("beginSign = " + signer.beginSign(signature, HashDataFrom.EXTERNAL, false));
        System.out.println("updateSign = " + signer.updateSign(message));
        VerifyResult verified = new VerifyResult();
        System.out.println("finishVerify = " + signer.finishVerify(verified) + ", verified " + verified.verified);
        // The reader is released and disconnected last, the reverse of the connect and open at the
        // start.
        System.out.println("releaseReader = " + signer.releaseReader());
        System.out.println("disconnectReader = " + signer.disconnectReader());
    }

    // The eID applet on the SIM (stand-in applet over OMA): TmKeyManager on its own, then
    // TeIDSignEngine's eID_GetInfo and eID_PerformSign. OMA's service connects through the main
    // looper, so the flow runs on a worker thread while this thread runs the looper.
    private void simChannel() throws Exception {
        // Both resets run because this flow uses the SIM-side singletons (TmKeyManager,
        // SimEidRouter) as well as the SDK's.
        SdkHost.resetSdk();
        SimCardHost.resetSim();
        Application app = RuntimeEnvironment.getApplication();
        // The applet is registered with Robolectric's secure element service before
        // TmKeyManager.init, so the OMA channel opened by init can find it by AID.
        SimCardHost.insertOma(new SimEidApplet(SimChannel.AID_NXY, 0x0102, "SIMEID01", "0001"));
        FutureTask<Void> flow = new FutureTask<>(() -> {
            TmKeyManager manager = TmKeyManager.getInstance();
            CountDownLatch opened = new CountDownLatch(1);
            // The ChannelType list passed is empty. The callback counts down the latch from
            // whatever thread delivers the result.
            manager.init(app, SimChannel.AID_NXY, new ArrayList<ChannelType>(), (ok, type, msg) -> {
                System.out.println("TmKeyManager.init -> " + ok + ", " + type + ", " + msg);
                opened.countDown();
            });
            // await returns after 10 seconds at most, and its boolean is not checked. The flow
            // goes on to transApdu whether or not init has called back by then.
            opened.await(10, TimeUnit.SECONDS);
            // Each APDU on CHANNEL_OMA reaches SimEidApplet.process through SimCardHost.OmaApplet,
            // and the printed value is whatever transApdu returns.
            System.out.println("transApdu(00A40000024000) = " + manager.transApdu(ChannelType.CHANNEL_OMA, ByteUtils.hexToBytes("00A40000024000")));
            System.out.println("transApdu(00B0000040) = " + manager.transApdu(ChannelType.CHANNEL_OMA, ByteUtils.hexToBytes("00B0000040")));
            // The manager's channels are closed before TeIDSignEngine talks to the same applet
            // over OMA.
            manager.closeChannels();

            TeIDSignEngine engine = TeIDSignEngine.eID_GetInstance(app);
            StringResult packet = new StringResult();
            long rc = engine.eID_GetInfo(new cn.telvotec.mobile.opensdk.openapi.req.ReqParams(app.getPackageName(),
                    TeIDChannelSelectPolicy.CH_OMA, false, null), packet);
            System.out.println("eID_GetInfo(CH_OMA) = " + rc + ", packet = " + packet.data);
            byte[] apdu = ByteUtils.hexToBytes("802A9E9A081122334455667788");
            // Chat type 3 is used here, where the ESE flows use 4. The 26 hex digits again make a
            // 13-byte APDU with the prefix 04 00 00 00 0D.
            String command = new SignCmdBuilder().addDefaultChatType().addChatType(3).addRelationId("0123456789abcdef0123456789abcdef")
                    .addBytes(ByteUtils.lengthToBytes(apdu.length)).addBytes(apdu).build();
            StringResult result = new StringResult();
            System.out.println("eID_PerformSign = " + engine.eID_PerformSign(command, result) + ", result = " + result.data);
            return null;
        });
        // The flow runs on a worker thread while this thread idles the main looper every 10 ms.
        // OMA's service connection is delivered through the main looper, so without the loop the
        // worker would wait on a callback that never runs.
        new Thread(flow).start();
        while (!flow.isDone()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // get rethrows any failure from the worker as an ExecutionException, so an error inside
        // the flow still fails the test.
        flow.get();
        // The resets run again after the flow so no later test inherits this flow's channels or
        // singletons.
        SdkHost.resetSdk();
        SimCardHost.resetSim();
    }
}
