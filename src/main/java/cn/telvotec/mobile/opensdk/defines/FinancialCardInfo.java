/*
 * Records whether a bank-card application was detected and, if so, its card type. reset sets it
 * back to not detected with no type.
 */
package cn.telvotec.mobile.opensdk.defines;

/** The bank-card application found on the card. */
public class FinancialCardInfo {
    public enum CardType {
        TYPE_DEBIT_CARD, TYPE_CREDIT_CARD, TYPE_SEMI_CREDIT_CARD, TYPE_CASH_CARD
    }

    private boolean detected;
    private CardType cardType;

    public void reset() {
        detected = false;
        cardType = null;
    }

    public boolean isDetected() {
        return detected;
    }

    /**
     * detected and cardType are set independently, so a type can be present while detected is
     * false.
     */
    public void setDetected(boolean detected) {
        this.detected = detected;
    }

    public CardType getCardType() {
        return cardType;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }
}
