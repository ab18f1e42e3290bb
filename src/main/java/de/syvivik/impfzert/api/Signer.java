/*
 * Signs a string into a Signature and returns the X.509 certificate data the signer exposes.
 */
package de.syvivik.impfzert.api;

import de.gematik.ws.conn.certificateservicecommon.v2.X509DataInfoListType;
import de.impfsoft.ticonnector.Signature;

import org.jetbrains.annotations.NotNull;

public interface Signer {
    @NotNull
    Signature sign(@NotNull String data);
    @NotNull
    X509DataInfoListType.X509DataInfo queryCertificate();
}
