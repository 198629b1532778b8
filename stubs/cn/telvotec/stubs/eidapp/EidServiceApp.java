// Stand-in for the eID service app, a host program on the phone that the SDK binds by explicit
// class name: binders for its three services (TeIDEngine, IeIDServiceEngine and
// pay.IeIDServiceEngine) over one eID of its own. The eID is not available until createeID; then
// it has a random 8-byte carrier id. transmit and sign answer with an ECDSA signature over the
// given APDU under a key generated here; the app request code derives from the eID's state. The
// host registers getServices() for the SDK's explicit bind intents.
package cn.telvotec.stubs.eidapp;

import android.os.IBinder;

import cn.telvotec.service.IeIDEngine;
import cn.telvotec.service.IeIDSignEngine;
import cn.telvotec.service.RespParams;
import cn.telvotec.service.defines.TeIDServiceResult;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.HexFormat;
import java.util.Map;

import org.json.JSONObject;

public class EidServiceApp {
    // eid_state as the app reports it: decimal digits that are the abilities tag's hex index
    static final String NOT_AVAILABLE = "10";
    static final String AVAILABLE = "24";

    private final String packageName;
    private final KeyPair key;
    private String idcarrier = "";

    public EidServiceApp(String packageName, boolean available) throws Exception {
        this.packageName = packageName;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        key = generator.generateKeyPair();
        if (available) {
            createeID();
        }
    }

    public PublicKey getPublicKey() {
        return key.getPublic();
    }

    public String getIdcarrier() {
        return idcarrier;
    }

    public String getPackageName() {
        return packageName;
    }

    // The app's services by class name: the binders its explicit bind intents reach.
    public Map<String, IBinder> getServices() {
        return Map.of("cn.telvotec.service.TeIDEngine", engine,
                "cn.telvotec.service.IeIDServiceEngine", signEngine,
                "cn.telvotec.service.pay.IeIDServiceEngine", payEngine);
    }

    private RespParams version() {
        return ok("version", "1.0");
    }

    private RespParams state() {
        return ok("eid_state", idcarrier.isEmpty() ? NOT_AVAILABLE : AVAILABLE);
    }

    private RespParams createeID() {
        if (idcarrier.isEmpty()) {
            byte[] id = new byte[8];
            new SecureRandom().nextBytes(id);
            idcarrier = HexFormat.of().withUpperCase().formatHex(id);
        }
        return ok("eid_state", AVAILABLE);
    }

    private RespParams info() {
        if (idcarrier.isEmpty()) {
            return notAvailable();
        }
        try {
            JSONObject info = new JSONObject().put("idcarrier", idcarrier).put("issuerOrg", packageName)
                    .put("carrierType", "ESE").put("cosVersion", "1.0").put("fwVersion", "1.0")
                    .put("developer", packageName).put("appletVersion", "1.0")
                    .put("agreeVersion", "00").put("guiEnvType", "01");
            return new RespParams(0, new JSONObject().put("eidinfo", info).toString());
        } catch (Exception e) {
            return new RespParams(TeIDServiceResult.TEID_COMMON_ERROR.getIndex(), e.toString());
        }
    }

    // The eID's answer to an APDU: its signature (SHA256withECDSA), in hex.
    private RespParams answer(String jsonKey, String apdu) {
        if (idcarrier.isEmpty()) {
            return notAvailable();
        }
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key.getPrivate());
            signature.update(HexFormat.of().parseHex(apdu));
            return ok(jsonKey, HexFormat.of().withUpperCase().formatHex(signature.sign()));
        } catch (Exception e) {
            return new RespParams(TeIDServiceResult.TEID_COMMON_ERROR.getIndex(), e.toString());
        }
    }

    private RespParams appReqCode(String jsonKey) {
        if (idcarrier.isEmpty()) {
            return notAvailable();
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((packageName + idcarrier).getBytes("UTF-8"));
            return ok(jsonKey, HexFormat.of().withUpperCase().formatHex(digest, 0, 16));
        } catch (Exception e) {
            return new RespParams(TeIDServiceResult.TEID_COMMON_ERROR.getIndex(), e.toString());
        }
    }

    private static RespParams notAvailable() {
        return new RespParams(TeIDServiceResult.TEID_COMMON_ERROR.getIndex(), "eID not available");
    }

    private static RespParams ok(String jsonKey, String value) {
        return new RespParams(0, "{\"" + jsonKey + "\":\"" + value + "\"}");
    }

    private final IeIDEngine.Stub engine = new IeIDEngine.Stub() {
        public RespParams getVersion() { return version(); }
        public RespParams eIDAvailable(String serviceId) { return state(); }
        public RespParams createeID() { return EidServiceApp.this.createeID(); }
        public RespParams geteIDInfo() { return info(); }
        public RespParams transmit(String eIDCmd, int guiEnvType) { return answer("data", eIDCmd); }
        public RespParams geteIDAppReqCode() { return appReqCode("eid_app_req_code"); }
    };

    private final IeIDSignEngine.Stub signEngine = new IeIDSignEngine.Stub() {
        public RespParams getVerison() { return version(); }
        public RespParams eIDAvailable(String serviceId) { return state(); }
        public RespParams createeID() { return EidServiceApp.this.createeID(); }
        public RespParams geteIDInfo() { return info(); }
        public RespParams sign(String eIDCmd) { return answer("signed_data", eIDCmd); }
        public RespParams geteIDDigitalId() { return appReqCode("eid_digital_id"); }
    };

    private final cn.telvotec.service.pay.IeIDSignEngine.Stub payEngine = new cn.telvotec.service.pay.IeIDSignEngine.Stub() {
        public RespParams getVerison() { return version(); }
        public RespParams eIDAvailable(String serviceId) { return state(); }
        public RespParams createeID() { return EidServiceApp.this.createeID(); }
        public RespParams geteIDInfo() { return info(); }
        public RespParams sign(String eIDCmd) { return answer("signed_data", eIDCmd); }
        public RespParams geteIDDigitalID() { return appReqCode("eid_digital_id"); }
    };
}
