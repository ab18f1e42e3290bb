/*
 * Holds one decoded certificate together with the raw QR text and the QR image it came from, in
 * final fields set once by the constructor; EuCertificateReader builds one per PDF.
 */
package de.syvivik.impfzert.eu.util;

import de.syvivik.impfzert.eu.json.CertificationData;

import java.awt.image.BufferedImage;

import org.jetbrains.annotations.NotNull;

/**
 * Hold all the information gathered from mapping an EU digital certificate.
 */
public class EuCertificateDesc {

  @NotNull
  private final CertificationData certificationData;

  @NotNull
  private final String qrCodeContent;

  @NotNull
  private final BufferedImage qrCode;

  /**
   * No null checks happen here; the annotations only state that each argument is expected to be
   * non-null.
   */
  public EuCertificateDesc(@NotNull CertificationData certificationData, @NotNull String qrCodeContent, @NotNull BufferedImage qrCode) {
    this.certificationData = certificationData;
    this.qrCodeContent = qrCodeContent;
    this.qrCode = qrCode;
  }

  @NotNull
  public CertificationData getCertificationData() {
    return certificationData;
  }

  @NotNull
  public String getQrCodeContent() {
    return qrCodeContent;
  }

  @NotNull
  public BufferedImage getQrCode() {
    return qrCode;
  }

}
