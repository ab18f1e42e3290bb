/*
 * Pairs one vaccination's content with a Signer and obtains two signatures on demand, one over the
 * content hash and one over the generated FHIR document. Each signature is stored by content type
 * once made, so later requests for that type reuse it. The FHIR signature is a Base64 CMS
 * SignedData structure: getFhirSignatureCertificate trims its certificate set to the signers' own
 * certificates. validateSignature regenerates the FHIR text, checks the detached signature against
 * it and checks each signer certificate against a known root. Failures are wrapped in
 * ImpfZertException.
 */
package de.syvivik.impfzert.v1.model;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignedVaccinationV1
{
	@NotNull private final Logger logger = LoggerFactory.getLogger(getClass());
	@NotNull private final BaseVaccinationContentV1 baseVaccinationContent;
	/**
	 * Signatures obtained so far, searched by content type in getSignature.
	 */
	@NotNull private final Set<SignatureDesc> signatures = new HashSet<>();
	@NotNull private final Signer signer;

	public SignedVaccinationV1(
			@NotNull final BaseVaccinationContentV1 baseVaccinationContent,
			@NotNull final Signer signer)
	{
		this.baseVaccinationContent = baseVaccinationContent;
		this.signer = signer;
	}

	@NotNull
	public BaseVaccinationContentV1 getBaseVaccinationContent()
	{
		return baseVaccinationContent;
	}

	@NotNull
	public String getHash()
	{
		// The same hash string is what a Hash_Signature signs and what the converter uses to
		// derive its UUIDs.
		return baseVaccinationContent.generateHash();
	}

	@NotNull
	public String getFhir()
	{
		// The document is regenerated on every call; validation depends on this producing the same
		// text that was signed.
		return BaseVaccinationToMioConverterV1.generateMioForSingleVaccination(baseVaccinationContent);
	}

	@NotNull
	public SignatureDesc getSignature(@NotNull final SignatureDesc.ContentType contentType)
	{
		// Reuses a stored signature of the requested type if there is one; otherwise the content
		// type dispatches to the matching handler, which asks the signer to sign.
		final SignatureDesc signatureDesc = signatures.stream().filter(info -> info.getContentType() == contentType).findAny().orElseGet(() -> contentType.handle(new SignatureDesc.ContentTypeHandler<SignatureDesc>()
		{
			@Override
			@NotNull
			public SignatureDesc handleHash_Signature()
			{
				logger.info("Sign HASH");
				// Signs the content hash string instead of the FHIR document.
				final Signature signature = signer.sign(SignedVaccinationV1.this.getHash());
				return makeDesc(signature, SignatureDesc.ContentType.Hash_Signature);
			}

			@Override
			@NotNull
			public SignatureDesc handleFhir_Signature()
			{
				logger.info("Sign FHIR");
				// Signs the full FHIR text, which is rebuilt from the content by getFhir.
				final Signature signature = signer.sign(getFhir());
				return makeDesc(signature, SignatureDesc.ContentType.FHIR_Signature);
			}
		}));

		// Stores a newly created signature so that later calls find it instead of signing again.
		signatures.add(signatureDesc);
		return signatureDesc;
	}

	@NotNull
	private SignatureDesc makeDesc(@NotNull final Signature signature, @NotNull final SignatureDesc.ContentType contentType)
	{
		final SignatureDesc.SignatureType signatureType;
		// Health professional cards (HBA, HBA_Q_SIG) map to EHBA and institution cards (SMC_B,
		// SMC_KT, SM_B) map to SMBC; any other card type is rejected with NoCard.
		switch (signature.getCardType())
		{
		case HBA:
		case HBA_Q_SIG:
			signatureType = SignatureDesc.SignatureType.EHBA;
			break;
		case SMC_B:
		case SMC_KT:
		case SM_B:
			signatureType = SignatureDesc.SignatureType.SMBC;
			break;
		default:
			throw new ImpfZertException(ImpfZertException.Type.NoCard, "unsupported card type" + signature.getCardType(), null);
		}
		try
		{
			// Reads the signer's signature stream fully and stores it as Base64 text.
			return new SignatureDesc(contentType, signatureType, Base64.getEncoder().encodeToString(IOUtils.toByteArray(signature.getSignature())));
		}
		catch (final IOException ioe)
		{
			throw new ImpfZertException(ImpfZertException.Type.Unknown, "some i/o error occured" + ioe.toString(), ioe);
		}
	}

	@NotNull
	public byte[] getFhirSignatureCertificate()
	{
		// Asks the signer for a FHIR signature if none is stored yet.
		final String fhirSignature = getSignature(SignatureDesc.ContentType.FHIR_Signature).getSignature();
		final byte[] signature = Base64.getDecoder().decode(fhirSignature);
		SignatureLogger.logTiCert(signature);

		try
		{
			final CMSSignedData contentInfo = new CMSSignedData(signature);
			final Store<X509CertificateHolder> certs = contentInfo.getCertificates();
			final SignerInformationStore signers = contentInfo.getSignerInfos();
			final Collection<SignerInformation> signerCollection = signers.getSigners();
			final Set<BigInteger> selectedSerialNumbers = new HashSet<>();
			// Records the serial number of the certificate that matches each signer's ID; a signer
			// with no matching certificate adds nothing.
			for (final SignerInformation signer : signerCollection)
			{
				final Collection<X509CertificateHolder> cert = certs.getMatches(signer.getSID());
				final X509CertificateHolder x509CertificateHolder = cert.stream().findAny().orElse(null);
				if (x509CertificateHolder != null)
					selectedSerialNumbers.add(x509CertificateHolder.getSerialNumber());
			}
			// getMatches(null) returns every certificate in the store; only those whose serial
			// number was recorded above are kept.
			final Collection<X509CertificateHolder> allCerts = contentInfo.getCertificates().getMatches(null);
			allCerts.removeIf(cert -> !selectedSerialNumbers.contains(cert.getSerialNumber()));
			final Store<X509CertificateHolder> newStore = new CollectionStore<X509CertificateHolder>(allCerts);
			// Rebuilds the SignedData with the reduced certificate set, carrying over attribute
			// certificates and CRLs unchanged.
			final CMSSignedData newCI = CMSSignedData.replaceCertificatesAndCRLs(contentInfo,
					newStore,
					contentInfo.getAttributeCertificates(), contentInfo.getCRLs());
			SignatureLogger.logTiCertPart(newCI.getEncoded());
			return newCI.getEncoded();
		}
		catch (Throwable t)
		{
			throw new ImpfZertException(ImpfZertException.Type.Unknown, "Bei der Verarbeitung der Signatur ist ein Fehler aufgetreten", t);
		}
	}

	public byte[] getBinaryCertificate()
	{
		try
		{
			// Returns the same bytes as getFhirSignatureCertificate, and any failure from it is
			// wrapped in a new ImpfZertException.
			return getFhirSignatureCertificate();
		}
		catch (Throwable e)
		{
			throw new ImpfZertException(ImpfZertException.Type.Unknown, "Bei der Verarbeitung der Signatur ist ein Fehler aufgetreten", e);
		}
	}

	@NotNull
	public List<Map.Entry<String, String>> getFields()
	{
		return baseVaccinationContent.getFields();
	}

	public void validateSignature(@NotNull final KnownRoots knownRoots)
	{
		try
		{
			final String fhir = getFhir();
			// May trigger FHIR signing if this instance has no FHIR signature yet.
			final byte[] inCert = getFhirSignatureCertificate();

			// The signature is detached: the regenerated FHIR text is supplied as UTF-8 content,
			// so verification fails if that text differs from what was signed.
			final CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(fhir.getBytes(StandardCharsets.UTF_8)), inCert);
			final Store<X509CertificateHolder> certs = signedData.getCertificates();
			final SignerInformationStore signers = signedData.getSignerInfos();
			final Collection<SignerInformation> signerCollection = signers.getSigners();

			for (final SignerInformation signer : signerCollection)
			{
				final Collection<X509CertificateHolder> certCollection = certs.getMatches(signer.getSID());
				// Takes the first matching certificate; if none matches, next() throws and the
				// outer catch wraps the error.
				final X509CertificateHolder x509CertificateHolder = certCollection.iterator().next();
				final X509Certificate cert = new JcaX509CertificateConverter().getCertificate(x509CertificateHolder);
				try
				{
					// Requires a security provider registered under the name BC.
					if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert.getPublicKey())))
						throw new IllegalStateException("Cannot verify message!");
				}
				catch (CMSException e)
				{
					throw new IllegalStateException("Cannot verify message!", e);
				}
				// The signer certificate must be directly signed by a root that knownRoots finds;
				// an unknown root raises SignatureException, which is then wrapped.
				final X509Certificate rootCertificate = knownRoots.findRoot(cert).orElseThrow(() -> new SignatureException("unknown root"));
				cert.verify(rootCertificate.getPublicKey());
			}
		}
		catch (final Throwable t)
		{
			throw new ImpfZertException(ImpfZertException.Type.Unknown, "Bei der Verarbeitung der Signatur ist ein Fehler aufgetreten", t);
		}
	}
}
