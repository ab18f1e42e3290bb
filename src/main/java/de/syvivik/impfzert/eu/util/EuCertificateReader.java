/*
 * Reads a certificate from a PDF stream: the largest embedded image is taken as the QR code, ZXing
 * decodes it to text, and EuCertificateQrDecoder parses that text. readEuCertificate runs these
 * steps in that order and bundles the image, text and parsed data into an EuCertificateDesc. Every
 * failure surfaces as EuCertificateReadException, typed by the step that failed.
 */
package de.syvivik.impfzert.eu.util;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jetbrains.annotations.NotNull;

/**
 * Helper class to read an EU digital certificate from a pdf-document and extract the content.
 */
public class EuCertificateReader {

  @NotNull
  private BufferedImage extractQRCodeFromPdf(@NotNull InputStream pdf) throws EuCertificateReadException {
    BufferedImage bestGuess = null;
    // try-with-resources closes the document before the method returns; the chosen image was
    // already decoded into a BufferedImage, so it remains usable afterwards.
    try (PDDocument document = PDDocument.load(pdf)) {
      PDPageTree pages = document.getDocumentCatalog().getPages();
      for(int i = 0; i < pages.getCount(); i++) {
        PDPage page = pages.get(i);
        PDResources resources = page.getResources();
        // Only image XObjects listed directly in each page's resources are considered, across all
        // pages.
        for(COSName name : resources.getXObjectNames()) {
          PDXObject object = resources.getXObject(name);
          if(object instanceof PDImageXObject) {
            PDImageXObject image = (PDImageXObject) resources.getXObject(name);
            BufferedImage bufferedImage = image.getImage();

            // A later image replaces the guess only if it is strictly taller and strictly wider,
            // so 300x300 beats 200x200 but 400x100 does not, and on a tie the earlier image stays.
            if(bestGuess == null) {
              bestGuess = bufferedImage;
            } else if(bestGuess.getHeight() < image.getHeight() && bestGuess.getWidth() < image.getWidth()) {
              // this image is larger and probably a better guess for a qr code
              bestGuess = bufferedImage;
            }
          }
        }
      }
    } catch(IOException e) {
      throw new EuCertificateReadException(EuCertificateReadException.Type.IO, "Could not read pdf document", e);
    }

    // Reached only when the document contains no image XObject at all.
    if(bestGuess == null) {
      throw new EuCertificateReadException(EuCertificateReadException.Type.OTHER, "Could not find any qr code in document", null);
    }

    return bestGuess;
  }

  private String readQRCode(@NotNull BufferedImage image) throws EuCertificateReadException {
    // Pixels are copied as packed ARGB ints with a row stride equal to the width, the layout
    // RGBLuminanceSource reads.
    int[]           pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    LuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
    BinaryBitmap    bitmap = new BinaryBitmap(new HybridBinarizer(source));
    QRCodeReader    reader = new QRCodeReader();
    try {
      Map<DecodeHintType, Object> hints = new HashMap<>();
      // PURE_BARCODE tells ZXing the image holds just the code with no surrounding content, so an
      // image that also contains other content may not decode.
      hints.put(DecodeHintType.PURE_BARCODE, true);
      return reader.decode(bitmap, hints).getText();
    } catch(NotFoundException | ChecksumException | FormatException e) {
      // Not-found, checksum and format errors all map to QR_CODE_NOT_READABLE.
      throw new EuCertificateReadException(EuCertificateReadException.Type.QR_CODE_NOT_READABLE, "Could not read QR-Code", e);
    }
  }

  /**
   * Load, read and decode a European digital certificate.
   *
   * @param pdf to read from
   * @return European digital certificate description object
   * @throws EuCertificateReadException in case of any problems
   */
  @NotNull
  public EuCertificateDesc readEuCertificate(@NotNull InputStream pdf) throws EuCertificateReadException {
    BufferedImage image = extractQRCodeFromPdf(pdf);
    String        qrCodeContent = readQRCode(image);
    // Exceptions from EuCertificateQrDecoder pass through unchanged and keep their own type.
    return new EuCertificateDesc(EuCertificateQrDecoder.decodeQrContent(qrCodeContent), qrCodeContent, image);
  }

}
