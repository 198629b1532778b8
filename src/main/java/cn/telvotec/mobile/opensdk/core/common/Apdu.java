package cn.telvotec.mobile.opensdk.core.common;

import java.util.ArrayList;

/**
 * A command APDU: header CLA INS P1 P2, then Lc and data (case 3), Le (case 2), or both (case 4);
 * or raw command bytes. The constructors take the longest command the card takes and the card
 * type, which the bytes built here do not depend on.
 */
public class Apdu {
    public enum CardType {
        EID_SMART_CARD
    }

    private byte[] command = new byte[0];

    public Apdu(long maxLength) {
    }

    public Apdu(long maxLength, CardType cardType) {
    }

    // case 3: header, Lc, data
    public void build(byte cla, byte ins, byte p1, byte p2, ArrayList<Byte> lc, ArrayList<Byte> data) {
        build(cla, ins, p1, p2, ByteUtils.listToBytes(lc), ByteUtils.listToBytes(data), null);
    }

    public void build(byte cla, byte ins, byte p1, byte p2, byte[] lc, ArrayList<Byte> data) {
        build(cla, ins, p1, p2, lc, ByteUtils.listToBytes(data), null);
    }

    public void build(byte cla, byte ins, byte p1, byte p2, byte[] lc, byte[] data) {
        build(cla, ins, p1, p2, lc, data, null);
    }

    public void build(byte[] header, ArrayList<Byte> lc, ArrayList<Byte> data) {
        build(header[0], header[1], header[2], header[3], lc, data);
    }

    // case 4: header, Lc, data, Le
    public void build(byte cla, byte ins, byte p1, byte p2, ArrayList<Byte> lc, ArrayList<Byte> data, byte le) {
        build(cla, ins, p1, p2, ByteUtils.listToBytes(lc), ByteUtils.listToBytes(data), new byte[]{le});
    }

    public void build(byte cla, byte ins, byte p1, byte p2, byte[] lc, ArrayList<Byte> data, byte le) {
        build(cla, ins, p1, p2, lc, ByteUtils.listToBytes(data), new byte[]{le});
    }

    public void build(byte[] header, ArrayList<Byte> lc, ArrayList<Byte> data, byte le) {
        build(header[0], header[1], header[2], header[3], lc, data, le);
    }

    // case 2: header, Le
    public void build(byte cla, byte ins, byte p1, byte p2, byte[] le) {
        build(cla, ins, p1, p2, new byte[0], new byte[0], le);
    }

    private void build(byte cla, byte ins, byte p1, byte p2, byte[] lc, byte[] data, byte[] le) {
        ArrayList<Byte> out = new ArrayList<Byte>();
        out.add(cla);
        out.add(ins);
        out.add(p1);
        out.add(p2);
        out.addAll(ByteUtils.toByteList(lc));
        out.addAll(ByteUtils.toByteList(data));
        if (le != null) out.addAll(ByteUtils.toByteList(le));
        setRaw(out);
    }

    public void setRaw(ArrayList<Byte> raw) {
        command = ByteUtils.listToBytes(raw);
    }

    public void setRaw(byte[] raw) {
        command = raw.clone();
    }

    public byte[] getBytes() {
        return command;
    }
}
