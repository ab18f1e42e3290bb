/*
 * Stand-in for the card type of the TI connector's schema types (not the real generated code):
 * only the constants that this project names.
 */
package de.gematik.ws.conn.cardservicecommon.v2;

public enum CardTypeType {
    HBA,
    HBA_Q_SIG,
    SMC_B,
    SMC_KT,
    SM_B
}
