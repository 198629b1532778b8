package cn.telvotec.example;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.telvotec.example.host.EidServiceApp;
import cn.telvotec.example.host.SdkHost;
import cn.telvotec.mobile.opensdk.authapi.GuiEnvTypeSelectPolicy;
import cn.telvotec.mobile.opensdk.authapi.ReqParams;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTagResult;
import cn.telvotec.mobile.opensdk.authapi.TeIDAuthEngine;
import cn.telvotec.mobile.opensdk.authapi.TeIDTypeSelectPolicy;
import cn.telvotec.mobile.opensdk.command.EIdCmdBuilder;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.CipherHelper;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.HashDigest;
import cn.telvotec.mobile.opensdk.engine.SdkUtils;
import cn.telvotec.mobile.opensdk.engine.SplManager;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.spl.AppEntry;
import cn.telvotec.stubs.spl.SplServer;

/**
 * The SDK's main flows on their own input, run under Robolectric as the Android host:
 * mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        crypto();
        spl();
        auth();
    }

    private void crypto() {
        HashDigest sm3 = new HashDigest();
        sm3.reset();
        sm3.update("abc".getBytes());
        byte[] out = new byte[32];
        sm3.doFinal(out);
        System.out.println("SM3(\"abc\") = " + ByteUtils.bytesToHex(out));
        byte[] key = ByteUtils.hexToBytes("0123456789abcdeffedcba9876543210");
        System.out.println("SM4(key, key) = " + ByteUtils.bytesToHex(CipherHelper.encryptSm4NoPadding(key, key)));
    }

    // The service list pulled from the stand-in SPL server on loopback.
    private void spl() throws Exception {
        SdkHost.resetSdk();
        Application app = RuntimeEnvironment.getApplication();
        String manufacturer = SdkUtils.getManufacturer();
        SplServer server = SdkHost.startSpl(app, SdkHost.serviceList(manufacturer, "com.example.eidapp", "com.example.wallet"));
        for (AppEntry entry : SplManager.getInstance(app).handleSpl(manufacturer, "all", false)) {
            System.out.println("SPL entry: " + entry.getAppName() + " " + entry.getPkgNameList() + " " + entry.getChannel());
        }
        server.stop();
    }

    // TeIDAuthEngine through the eID service app stand-in found in the service list.
    private void auth() throws Exception {
        SdkHost.resetSdk();
        Application app = RuntimeEnvironment.getApplication();
        new EidServiceApp("com.example.eidapp", true).install(app);
        SplServer server = SdkHost.startSpl(app, SdkHost.serviceList(SdkUtils.getManufacturer(), "com.example.eidapp", "com.example.wallet"));
        TeIDAuthEngine engine = TeIDAuthEngine.eID_GetInstance(app);
        ReqParams params = new ReqParams(app.getPackageName(), TeIDTypeSelectPolicy.TYPE_ESE, GuiEnvTypeSelectPolicy.TYPE_AUTO, false);

        TeIDAbilitiesTagResult tag = new TeIDAbilitiesTagResult();
        System.out.println("eID_GetAbilitiesTag = " + engine.eID_GetAbilitiesTag(params, tag) + ", tag = " + tag.tag);
        StringResult packet = new StringResult();
        System.out.println("eID_BuildReqPacket = " + engine.eID_BuildReqPacket(params, packet) + ", packet = " + packet.data);
        byte[] apdu = ByteUtils.hexToBytes("00880000081122334455667788");
        String command = new EIdCmdBuilder().addDefaultChatType().addChatType(4).addRelationId("0123456789abcdef0123456789abcdef")
                .addBytes(ByteUtils.lengthToBytes(apdu.length)).addBytes(apdu).build();
        StringResult response = new StringResult();
        System.out.println("eID_Auth = " + engine.eID_Auth(command, response) + ", response = " + response.data);
        SdkHost.resetSdk();
        server.stop();
    }
}
