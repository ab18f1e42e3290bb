/*
 * Stand-in for a card description of the TI connector's schema types (not the real generated
 * code): the card number and its type.
 */
package de.gematik.ws.conn.cardservice.v8;

import de.gematik.ws.conn.cardservicecommon.v2.CardTypeType;

public class CardInfoType {
    private final String iccsn;
    private final CardTypeType cardType;

    public CardInfoType(String iccsn, CardTypeType cardType) {
        this.iccsn = iccsn;
        this.cardType = cardType;
    }

    public String getIccsn() {
        return iccsn;
    }

    public CardTypeType getCardType() {
        return cardType;
    }
}
