/*
 * Wires a SimEidApplet into one of three Android SIM paths, and every path answers by calling the
 * applet's process method. insertOma, insertUicc and insertAdn each connect an applet to a
 * different API; select builds the SELECT that those paths answer when a channel opens. UiccShadow
 * keeps its applet in a static field, so the applet persists across calls until resetSim clears it
 * together with the SIM-side singletons.
 */
package cn.telvotec.example.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSecureElementService;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.simeid.SimEidRouter;
import cn.telvotec.stubs.sim.SimEidApplet;

import com.solvetec.eid.manager.TmKeyManager;
import com.solvetec.eid.manager.VCardApi_FFT;

/**
 * Stand-in for the phone around the SIM card, under Robolectric: it hands the stand-in applet
 * (stubs/ SimEidApplet) to Android's APIs. OMA: Robolectric's secure element service, reader
 * "SIM1". UICC: TelephonyManager's logical channels (UiccShadow, named in @Config(shadows)) with
 * carrier privileges. ADN/SMS: the SIM phonebook provider content://icc/adn.
 */
public final class SimCardHost {

    private SimCardHost() {
    }

    // Robolectric gives each test a new Application: the SIM side's singletons are dropped too.
    public static void resetSim() throws Exception {
        // TmKeyManager's channels are closed before the singletons are dropped, so no open channel
        // to the previous applet remains.
        TmKeyManager.getInstance().closeChannels();
        for (Class<?> type : new Class<?>[] {SimEidRouter.class, VCardApi_FFT.class}) {
            // This reuses SdkHost's package-private reflection helper, which is why both classes
            // must stay in the same package.
            SdkHost.field(type, "instance").set(null, null);
        }
        UiccShadow.applet = null;
    }

    public static void insertOma(SimEidApplet applet) {
        // The applet is added to Robolectric's secure element service and must be in place before
        // TmKeyManager or the engine opens an OMA channel.
        ShadowSecureElementService.addMockApplet(new OmaApplet(applet));
    }

    public static void insertUicc(Context context, SimEidApplet applet) {
        // UiccShadow reads this static applet, and the shadow only takes effect when UiccShadow is
        // listed in @Config(shadows). Android's logical-channel APIs require carrier privileges,
        // hence the flag on the next line.
        UiccShadow.applet = applet;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ((ShadowTelephonyManager) Shadow.extract(tm)).setHasCarrierPrivileges(true);
    }

    public static void insertAdn(Context context, SimEidApplet applet) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ((ShadowTelephonyManager) Shadow.extract(tm)).setSimState(TelephonyManager.SIM_STATE_READY);
        // setupContentProvider registers AdnProvider under the authority "icc" and returns the
        // instance, whose package-private applet field is then set.
        Robolectric.setupContentProvider(AdnProvider.class, "icc").applet = applet;
    }

    private static byte[] select(SimEidApplet applet, int p2) {
        String aid = ByteUtils.bytesToHex(applet.getAid());
        // This builds an ISO 7816 SELECT by name with a fixed length byte of 08, so it fits 8-byte
        // AIDs. For example, p2 0x00 gives "00A4040008" followed by the AID hex.
        return applet.process(ByteUtils.hexToBytes("00A404" + ByteUtils.bytesToHex(new byte[]{(byte) p2}) + "08" + aid));
    }

    // Every APDU on the OMA channel goes to the applet; the select answer is the applet's own.
    static class OmaApplet extends ShadowSecureElementService.MockApplet {
        private final SimEidApplet applet;

        OmaApplet(SimEidApplet applet) {
            // The reader name "SIM1" and the applet's AID are what the service matches when a
            // channel is opened.
            super("SIM1", applet.getAid());
            this.applet = applet;
        }

        @Override
        public byte[] getSelectResponse() {
            // The select answer always uses P2 0x00.
            return select(applet, 0x00);
        }

        @Override
        public byte[] processRequestApdu(byte[] apdu) {
            return applet.process(apdu);
        }
    }

    @Implements(TelephonyManager.class)
    public static class UiccShadow extends ShadowTelephonyManager {
        static SimEidApplet applet;

        @Implementation
        protected IccOpenLogicalChannelResponse iccOpenLogicalChannel(String aid, int p2) {
            // equalsIgnoreCase is used because bytesToHex gives upper case, while a caller may
            // pass the AID in lower case.
            if (applet == null || !aid.equalsIgnoreCase(ByteUtils.bytesToHex(applet.getAid()))) {
                return new IccOpenLogicalChannelResponse(IccOpenLogicalChannelResponse.INVALID_CHANNEL,
                        IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT, null);
            }
            // A matching AID always gets channel 1. The select answer passes the caller's p2 into
            // the SELECT.
            return new IccOpenLogicalChannelResponse(1, IccOpenLogicalChannelResponse.STATUS_NO_ERROR, select(applet, p2));
        }

        @Implementation
        protected String iccTransmitApduLogicalChannel(int channel, int cla, int instruction, int p1, int p2, int p3, String data) {
            // A negative p3 drops the P3 byte and a null data adds nothing. For example, cla 0x00,
            // ins 0xB0, p1 0, p2 0, p3 0x40 and null data give "00B0000040".
            String apdu = ByteUtils.bytesToHex(new byte[]{(byte) cla, (byte) instruction, (byte) p1, (byte) p2})
                    + (p3 < 0 ? "" : ByteUtils.bytesToHex(new byte[]{(byte) p3})) + (data == null ? "" : data);
            return ByteUtils.bytesToHex(applet.process(ByteUtils.hexToBytes(apdu)));
        }

        @Implementation
        protected boolean iccCloseLogicalChannel(int channel) {
            // Closing always reports success and does not change the applet's state.
            return true;
        }
    }

    // The SIM phonebook: a record written under a tag is taken as a command, and the applet's
    // reply is kept as the record under that tag.
    public static class AdnProvider extends ContentProvider {
        SimEidApplet applet;
        /**
         * Insertion order is kept, so query returns rows in the order their tags were first
         * written.
         */
        private final Map<String, String> records = new LinkedHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has the two columns name and number, holding the tag and the applet's hex
            // reply.
            MatrixCursor cursor = new MatrixCursor(new String[]{"name", "number"});
            for (Map.Entry<String, String> record : records.entrySet()) {
                cursor.addRow(new Object[]{record.getKey(), record.getValue()});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // "number" must hold a hex command; the reply is stored under "tag". Writing the same
            // tag again replaces its reply but keeps the row's original position.
            byte[] reply = applet.process(ByteUtils.hexToBytes(values.getAsString("number")));
            records.put(values.getAsString("tag"), ByteUtils.bytesToHex(reply));
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // update and delete change nothing and always report zero rows.
            return 0;
        }
    }
}
