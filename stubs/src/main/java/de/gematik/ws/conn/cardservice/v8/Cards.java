/*
 * Stand-in for the list of cards of the TI connector's schema types (not the real generated code).
 */
package de.gematik.ws.conn.cardservice.v8;

import java.util.List;

public class Cards {
    private final List<CardInfoType> card;

    public Cards(List<CardInfoType> card) {
        this.card = card;
    }

    public List<CardInfoType> getCard() {
        // Returns the list as passed, even null, whereas JAXB-generated getters create an empty
        // one.
        return card;
    }
}
