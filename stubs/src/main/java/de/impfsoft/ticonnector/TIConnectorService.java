/*
 * Stand-in for the TI connector client library's service (not the real library): the calls this
 * project makes on the connector and its cards.
 */
package de.impfsoft.ticonnector;

import de.gematik.ws.conn.cardservice.v8.CardInfoType;
import de.gematik.ws.conn.certificateservicecommon.v2.CertRefEnum;
import de.gematik.ws.conn.certificateservicecommon.v2.X509DataInfoListType;
import de.gematik.ws.conn.eventservice.v7.GetCardsResponse;
import de.gematik.ws.conn.signatureservice.v7.ExternalAuthenticateResponse;

import java.io.InputStream;
import java.util.List;

public interface TIConnectorService {

    GetCardsResponse queryCards(TIConnectorConfiguration configuration);

    X509DataInfoListType.X509DataInfo queryCertificateViaCardInfoType(TIConnectorConfiguration configuration,
                                                                       CardInfoType card, List<CertRefEnum> certRefs);

    Signature signTextDocument(TIConnectorConfiguration configuration, String iccsn, InputStream document);

    Signature signPdfDocument(TIConnectorConfiguration configuration, String iccsn, InputStream document);

    ExternalAuthenticateResponse externalAuthenticate(TIConnectorConfiguration configuration, CardInfoType card,
                                                      String challenge);
}
