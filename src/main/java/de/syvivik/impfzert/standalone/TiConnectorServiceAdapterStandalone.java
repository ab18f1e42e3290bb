/*
 * Pairs a TIConnectorService with one configuration so callers can query cards, read a card
 * certificate and sign text or PDF documents without passing the configuration each time.
 * queryCertificate and signTextDocument take the first card from queryCards. That list keeps only
 * cards with an ICCSN and a type of HBA, HBA_Q_SIG or SMC_B. When no card remains, both throw
 * ImpfZertException of type NoCard.
 */
package de.syvivik.impfzert.standalone;

import de.gematik.ws.conn.cardservice.v8.CardInfoType;
import de.gematik.ws.conn.certificateservicecommon.v2.X509DataInfoListType;
import de.syvivik.impfzert.api.ImpfZertException;
import de.impfsoft.ticonnector.ConnectorException;
import de.impfsoft.ticonnector.Signature;
import de.impfsoft.ticonnector.TIConnectorConfiguration;
import de.impfsoft.ticonnector.TIConnectorService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TiConnectorServiceAdapterStandalone {
    @NotNull
    private final TIConnectorService tiConnectorService;
    @NotNull
    private final TIConnectorConfiguration tiConnectorConfiguration;

    public TiConnectorServiceAdapterStandalone(@NotNull final TIConnectorService tiConnectorService,
                                               @NotNull final TIConnectorConfiguration tiConnectorConfiguration) {
        this.tiConnectorService = tiConnectorService;
        this.tiConnectorConfiguration = tiConnectorConfiguration;
    }

    @NotNull
    public TIConnectorService getTiConnectorService() {
        return tiConnectorService;
    }

    @NotNull
    public TIConnectorConfiguration getTiConnectorConfiguration() {
        return tiConnectorConfiguration;
    }

    /**
     * The connector's reported order decides which card is used when several qualify.
     */
    @NotNull
    public X509DataInfoListType.X509DataInfo queryCertificate() {
        final CardInfoType cardInfo = queryCards()
                .stream()
                .findFirst()
                .orElseThrow(() -> new ImpfZertException(ImpfZertException.Type.NoCard, "no card was found", null));

        return tiConnectorService.queryCertificateViaCardInfoType(tiConnectorConfiguration, cardInfo, null);
    }

    @NotNull
    public Signature signTextDocument(@NotNull final String txt) throws ConnectorException {
        final CardInfoType cardInfoType = queryCards().stream().findFirst().orElseThrow(() -> new ImpfZertException(ImpfZertException.Type.NoCard, "no card was found", null));

        // The text is encoded as UTF-8 before signing. The catch exists because closing an
        // InputStream declares IOException, which is then wrapped as type Unknown.
        try (InputStream is = new ByteArrayInputStream(txt.getBytes(StandardCharsets.UTF_8))) {
            return tiConnectorService.signTextDocument(tiConnectorConfiguration, cardInfoType.getIccsn(), is);

        } catch (final IOException ioe) {
            throw new ImpfZertException(ImpfZertException.Type.Unknown, ioe.toString(), ioe);
        }
    }

    /**
     * Cards without an ICCSN are dropped first, because signing addresses a card by that number.
     */
    @NotNull
    public List<CardInfoType> queryCards() {
        return tiConnectorService.queryCards(tiConnectorConfiguration).getCards().getCard()
                .stream().filter(c -> c.getIccsn() != null)
                .filter(c -> {
                    switch (c.getCardType()) {
                        case HBA:
                        case HBA_Q_SIG:
                        case SMC_B:
                            return true;

                        default: {
                            return false;
                        }
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Unlike text signing, the card is chosen by the caller's ICCSN, which is passed through
     * unchanged and may be null. The PDF stream is not closed here.
     */
    @NotNull
    public Signature signPdfDocument(@NotNull final InputStream pdf, @Nullable final String iccsn) throws ConnectorException {
        return tiConnectorService.signPdfDocument(tiConnectorConfiguration, iccsn, pdf);
    }
}
