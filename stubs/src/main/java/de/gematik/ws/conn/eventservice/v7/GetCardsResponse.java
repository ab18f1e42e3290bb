/*
 * Stand-in for the answer to a card query of the TI connector's schema types (not the real
 * generated code).
 */
package de.gematik.ws.conn.eventservice.v7;

import de.gematik.ws.conn.cardservice.v8.Cards;

/**
 * Unlike the generated schema type, which also carries the connector's Status, this stub holds
 * only the cards.
 */
public class GetCardsResponse {
    private final Cards cards;

    public GetCardsResponse(Cards cards) {
        this.cards = cards;
    }

    public Cards getCards() {
        return cards;
    }
}
