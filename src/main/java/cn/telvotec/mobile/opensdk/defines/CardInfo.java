/*
 * Mutable fields of the card-info record. clear resets every number and zero-fills the issuer code
 * and card id arrays in place.
 */
package cn.telvotec.mobile.opensdk.defines;

import java.util.Arrays;

/** The card-info record, file 0x4000 (offsets as EidCardCommands.readCardInfo reads them). */
public class CardInfo {
    public int version;
    public int cardType;
    public int chipType;
    /**
     * Fixed sizes: 2 issuer-code bytes and 8 card-id bytes, which clear zeroes without
     * reallocating.
     */
    public byte[] issuerCode = new byte[2];
    public byte[] cardId = new byte[8];
    /**
     * Short fields are signed, so a two-byte value above 0x7FFF reads back negative, for example
     * 0x8000 as -32768.
     */
    public short hashItems;
    public short totalSpace;
    public short freeSpace;
    public short maxPinRetry;
    public short maxContainerCount;
    public short fileSystem;
    public short userAsymAlg;

    public void clear() {
        version = cardType = chipType = 0;
        Arrays.fill(issuerCode, (byte) 0);
        Arrays.fill(cardId, (byte) 0);
        hashItems = totalSpace = freeSpace = maxPinRetry = maxContainerCount = fileSystem = userAsymAlg = 0;
    }
}
