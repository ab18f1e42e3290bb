/*
 * Holds one vaccination record together with a signer and caches the signatures produced for it,
 * one per content type (hash or FHIR text). `getSignature` signs lazily through the signer and
 * keeps the result in a set, so later calls reuse it. `getFhirSignatureCertificate` takes the
 * cached FHIR signature, parses it as CMS signed data and strips every certificate not belonging
 * to a signer. `validateSignature` regenerates the FHIR text, checks the stripped signature
 * against it and checks each signer certificate against a known root. Failures in these paths
 * surface as `ImpfZertException`.
 */
package de.syvivik.impfzert.v2.model;

import de.syvivik.impfzert.api.ImpfZertException;
import de.syvivik.impfzert.api.Signer;
import de.syvivik.impfzert.common.KnownRoots;
import de.syvivik.impfzert.common.model.SignatureDesc;
import de.syvivik.impfzert.common.utils.SignatureLogger;
import de.impfsoft.ticonnector.Signature;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Store;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignedVaccinationV2
{
    private final @NotNull Logger logger = LoggerFactory.getLogger(getClass());

    private final @NotNull BaseVaccinationContentV2 baseVaccinationContent;
    /**
     * Signatures already produced for this record; `getSignature` only calls the signer when no
     * entry of the requested content type exists here.
     */
    private final @NotNull Set<SignatureDesc> signatures = new HashSet<>();
    private final @NotNull Signer signer;

    public SignedVaccinationV2(final @NotNull BaseVaccinationContentV2 baseVaccinationContent, final @NotNull Signer signer)
    {
        this.baseVaccinationContent = baseVaccinationContent;
        this.signer = signer;
    }

    public @NotNull BaseVaccinationContentV2 getBaseVaccinationContent()
    {
        return this.baseVaccinationContent;
    }

    public @NotNull String getHash()
    {
        return baseVaccinationContent.generateHash();
    }

    /**
     * The FHIR text is regenerated on every call, and `validateSignature` needs it to match, byte
     * for byte in UTF-8, the text the FHIR signature was made over.
     */
    public @NotNull String getFhir()
    {
        return BaseVaccinationToMioConverterV2.generateMioForSingleVaccination(baseVaccinationContent);
    }

    /**
     * Returns the cached signature of the given type if there is one. Otherwise it dispatches on
     * the content type and signs either the hash or the FHIR text through the signer. That call
     * may block or fail on the card side, and any exception passes straight through.
     */
    public @NotNull SignatureDesc getSignature(final @NotNull SignatureDesc.ContentType contentType)
    {
        final @NotNull SignatureDesc signatureDesc = signatures.stream().filter(s -> s.getContentType() == contentType).findAny().orElseGet(() -> contentType.handle(new SignatureDesc.ContentTypeHandler<SignatureDesc>()
        {
            @Override
            public @NotNull SignatureDesc handleHash_Signature()
            {
                logger.info("Sign HASH");
                final Signature signature = signer.sign(getHash());
                return makeDesc(signature, SignatureDesc.ContentType.Hash_Signature);
            }

            @Override
            public @NotNull SignatureDesc handleFhir_Signature()
            {
                logger.info("Sign FHIR");
                final Signature signature = signer.sign(getFhir());
                return makeDesc(signature, SignatureDesc.ContentType.FHIR_Signature);
            }
        }));

        // A cached instance found above is the same object, so adding it again leaves the set
        // unchanged; only a freshly signed entry grows the set.
        this.signatures.add(signatureDesc);

        return signatureDesc;
    }

    /**
     * Builds the stored signature description from the content type, the signature type derived
     * from the card, and the Base64 form of the raw signature bytes.
     */
    private @NotNull SignatureDesc makeDesc(final @NotNull Signature signature, final @NotNull SignatureDesc.ContentType contentType)
    {
        final SignatureDesc.SignatureType signatureType;

        // Maps card types to the signature type: HBA_Q_SIG and HBA become EHBA, while SM_B, SMC_KT
        // and SMC_B become SMBC. Any other card type is rejected with a NoCard error before the
        // signature stream is read.
        switch(signature.getCardType())
        {
            case HBA_Q_SIG:
            case HBA:
            {
                signatureType = SignatureDesc.SignatureType.EHBA;
                break;
            }
            case SM_B:
            case SMC_KT:
            case SMC_B:
            {
                signatureType = SignatureDesc.SignatureType.SMBC;
                break;
            }
            default:
            {
                throw new ImpfZertException(ImpfZertException.Type.NoCard, "unsupported card type" + signature.getCardType(), null);
            }
        }

        try
        {
            // The whole signature stream is read into memory and Base64-encoded; an I/O failure
            // while reading becomes an Unknown `ImpfZertException`.
            return new SignatureDesc(contentType,
                    signatureType,
                    Base64.getEncoder().encodeToString(IOUtils.toByteArray(signature.getSignature())));
        }
        catch(final IOException ioe)
        {
            throw new ImpfZertException(ImpfZertException.Type.Unknown, ioe.toString(), ioe);
        }
    }

    /**
     * Obtains the FHIR signature, signing it first if it is not cached, and returns it re-encoded
     * as CMS with only the signer certificates left in its certificate store.
     */
    public @NotNull byte[] getFhirSignatureCertificate()
    {
        final String fhirSignature = getSignature(SignatureDesc.ContentType.FHIR_Signature).getSignature();
        final byte[] signature = Base64.getDecoder().decode(fhirSignature);

        SignatureLogger.logTiCert(signature);
        try
        {
            final CMSSignedData contentInfo = new CMSSignedData(signature);
            final Store<X509CertificateHolder> certs = contentInfo.getCertificates();
            final Collection<SignerInformation> signerCollection = contentInfo.getSignerInfos().getSigners();
            final Set<BigInteger> selectedSerialNumbers = new HashSet<>();

            // For each signer only the first certificate matching its signer identifier is taken.
            // A signer with no matching certificate contributes nothing, so its certificates are
            // all removed below.
            for(SignerInformation signer : signerCollection)
            {
                final @NotNull Collection<X509CertificateHolder> cert = certs.getMatches(signer.getSID());
                final @Nullable X509CertificateHolder x509CertificateHolder = cert.stream().findAny().orElse(null);

                if(x509CertificateHolder != null)
                {
                    selectedSerialNumbers.add(x509CertificateHolder.getSerialNumber());
                }
            }

            // keep only the certificates belonging to the actual signers
            final Collection<X509CertificateHolder> allCerts = contentInfo.getCertificates().getMatches(null);

            // Certificates are kept by serial number alone. For example, if the store holds a
            // signer certificate and two chain certificates, only the one whose serial was
            // collected above survives.
            allCerts.removeIf(holder -> !selectedSerialNumbers.contains(holder.getSerialNumber()));

            final Store store = new CollectionStore(allCerts);

            // The signer infos, attribute certificates and CRLs are carried over unchanged; only
            // the certificate store is replaced.
            final CMSSignedData newCI = CMSSignedData.replaceCertificatesAndCRLs(contentInfo, store, contentInfo.getAttributeCertificates(), contentInfo.getCRLs());

            SignatureLogger.logTiCertPart(newCI.getEncoded());

            return newCI.getEncoded();
        }
        catch(Throwable t)
        {
            // Any failure, from a malformed Base64 or CMS structure to an encoding error, is
            // reported under the same Unknown error.
            throw new ImpfZertException(ImpfZertException.Type.Unknown, "Bei der Verarbeitung der Signatur ist ein Fehler aufgetreten", t);
        }
    }

    /**
     * Behaves like `getFhirSignatureCertificate`, but wraps any failure from it, including its own
     * `ImpfZertException`, in another Unknown `ImpfZertException`.
     */
    public byte[] getBinaryCertificate()
    {
        try
        {
            return getFhirSignatureCertificate();
        }
        catch(Throwable t)
        {
            throw new ImpfZertException(ImpfZertException.Type.Unknown, "Bei der Verarbeitung der Signatur ist ein Fehler aufgetreten", t);
        }
    }

    public @NotNull List<Map.Entry<String, String>> getFields()
    {
        return baseVaccinationContent.getFields();
    }

    /**
     * Verifies the stripped FHIR signature over freshly generated FHIR text, then checks that each
     * signer certificate was signed by a root from the given set. Any failure, including a failed
     * verification, is turned into an Unknown `ImpfZertException`.
     */
    public void validateSignature(final @NotNull KnownRoots knownRoots)
    {
        try
        {
            final String fhir = getFhir();
            // check the signature
            byte[] inCert = getFhirSignatureCertificate();

            // The FHIR bytes are supplied as detached content, so verification fails if the
            // regenerated text differs from what was originally signed.
            CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(fhir.getBytes(StandardCharsets.UTF_8)), inCert);

            Store<X509CertificateHolder> certs = signedData.getCertificates();
            SignerInformationStore signers = signedData.getSignerInfos();

            Collection<SignerInformation> signerCollection = signers.getSigners();

            for(SignerInformation signer : signerCollection)
            {
                @SuppressWarnings("unchecked")
                Collection<X509CertificateHolder> certCollection = certs.getMatches(signer.getSID());
                // Takes the first matching certificate; a signer without one makes `next()` throw,
                // which ends up wrapped by the outer catch.
                X509CertificateHolder x509CertificateHolder = certCollection.iterator().next();

                X509Certificate cert = new JcaX509CertificateConverter().getCertificate(x509CertificateHolder);

                try
                {
                    // The verifier is requested from the provider registered under the name "BC",
                    // so that provider must already be installed.
                    if(!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert.getPublicKey())))
                    {
                        throw new IllegalStateException("Cannot verify message!");
                    }
                }
                catch(CMSException e)
                {
                    throw new IllegalStateException("Cannot verify message!", e);
                }

                // Only a direct signature by the found root's key is checked here; a missing root
                // raises `SignatureException` "unknown root".
                final X509Certificate rootCertificate = knownRoots.findRoot(cert).orElseThrow(() -> new SignatureException("unknown root"));
                cert.verify(rootCertificate.getPublicKey());
            }
        }
        catch(Throwable t)
        {
            throw new ImpfZertException(ImpfZertException.Type.Unknown, "Bei der Verarbeitung der Signatur ist ein Fehler aufgetreten", t);
        }
    }
}
