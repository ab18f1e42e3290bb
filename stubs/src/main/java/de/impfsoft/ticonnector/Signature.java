/*
 * Stand-in for the TI connector client library's signature (not the real library): the signature
 * bytes and the type of the card that made them.
 */
package de.impfsoft.ticonnector;

import de.gematik.ws.conn.cardservicecommon.v2.CardTypeType;

import java.io.InputStream;

public class Signature {
    private final InputStream signature;
    private final CardTypeType cardType;

    public Signature(InputStream signature, CardTypeType cardType) {
        this.signature = signature;
        this.cardType = cardType;
    }

    public InputStream getSignature() {
        return signature;
    }

    public CardTypeType getCardType() {
        return cardType;
    }
}
