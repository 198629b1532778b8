// Stand-in for the caller's link to the card (e.g. NFC): a CardReader over the stand-in eID card.
package cn.telvotec.stubs.card;

import cn.telvotec.mobile.opensdk.defines.ApduBuffer;
import cn.telvotec.mobile.opensdk.openapi.asyn.reader.CardReader;

import java.util.Arrays;

public class StandInCardReader implements CardReader {
    private final StandInCard card;
    private boolean open = true;

    public StandInCardReader(StandInCard card) {
        this.card = card;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public long sendApdu(byte[] apdu, ApduBuffer resp, ApduBuffer sw) {
        if (!open) {
            return 0xE0130019L;
        }
        byte[] out = card.transmit(apdu);
        resp.data = Arrays.copyOf(out, out.length - 2);
        sw.data = Arrays.copyOfRange(out, out.length - 2, out.length);
        return 0;
    }

    @Override
    public long getDeviceState() {
        return open ? 0 : 1;
    }

    @Override
    public long openDevice() {
        open = true;
        card.reset();
        return 0;
    }

    @Override
    public byte[] getSelectResponse() {
        return null;
    }

    @Override
    public long closeDevice() {
        open = false;
        return 0;
    }

    @Override
    public long reset() {
        card.reset();
        return 0;
    }

    @Override
    public long lock() {
        return 0;
    }

    @Override
    public long unlock() {
        return 0;
    }
}
