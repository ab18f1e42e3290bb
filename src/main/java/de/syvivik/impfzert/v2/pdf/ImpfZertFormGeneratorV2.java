/*
 * Produces the filled vaccination certificate PDF. It loads a template PDF from the classpath and
 * draws the form text, colored boxes and the optional QR image onto a separate single-page overlay
 * document. That page is laid in the foreground over the template's pages. An optional link is
 * added as a clickable annotation on the template's first page. The result is saved to memory and
 * returned as a byte stream.
 */
package de.syvivik.impfzert.v2.pdf;

import de.syvivik.impfzert.api.ImpfZertException;
import de.syvivik.impfzert.common.pdf.PdfUtils;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.jetbrains.annotations.NotNull;

import rst.pdfbox.layout.shape.RoundRect;
import rst.pdfbox.layout.shape.Shape;
import rst.pdfbox.layout.text.Position;

public class ImpfZertFormGeneratorV2
{
    /**
     * Colors are CMYK. Blue is converted to RGB for the rounded boxes, while black, white and grey
     * are passed directly to the text calls.
     */
    final PDColor blue = new PDColor(new float[]{0.9f, 0.6f, 0.0f, 0.0f}, PDDeviceCMYK.INSTANCE);
    final PDColor black = new PDColor(new float[]{0.0f, 0.0f, 0.0f, 0.8f}, PDDeviceCMYK.INSTANCE);
    final PDColor white = new PDColor(new float[]{0.0f, 0.0f, 0.0f, 0.0f}, PDDeviceCMYK.INSTANCE);
    final PDColor grey = new PDColor(new float[]{0.0f, 0.0f, 0.0f, 0.2f}, PDDeviceCMYK.INSTANCE);

    public ImpfZertFormGeneratorV2()
    {
    }

    public InputStream createForm(final @NotNull ImpfZertFormDataV2 data) throws IOException
    {
        final PDDocument originalDoc;
        // The template is read from a classpath resource; the resource stream is closed once the
        // document is loaded.
        try (InputStream inputStream = getClass().getResourceAsStream("/content/impfzertifikat_vorlage.pdf"))
        {
            originalDoc = PDDocument.load(inputStream);
        }

        final PDDocument overlayDoc = new PDDocument();
        final PDPage page = new PDPage();
        // The content stream writes in append mode with compression onto a page that is added to
        // the overlay document only after drawing finishes.
        final PDPageContentStream contentStream = new PDPageContentStream(overlayDoc, page, true, true);

        fillForm(data, overlayDoc, contentStream);

        // The QR code is a 350-point square whose lower-left corner is at (31, 75).
        final float x = 31;
        final float s = 350;
        final float y = 75;

        // render the qr code as an image
        data.getQRCode().ifPresent(qrCode ->
        {
            try
            {
                final PDImageXObject imageXObject = LosslessFactory.createFromImage(overlayDoc, qrCode);
                contentStream.drawImage(imageXObject, x, y, s, s);
            }
            catch(IOException ioe)
            {
                throw new ImpfZertException(ImpfZertException.Type.Unknown, ioe.toString(), ioe);
            }
        });

        // draw a clickable link on top of the qr code
        data.getLink().ifPresent(link ->
        {
            final Color blueAwt = Color.blue;

            // `Color.blue` is (0, 0, 255), so the components become (0, 0, 1) in device RGB for
            // the link caption.
            final float[] components = new float[]{blueAwt.getRed() / 255.0f, blueAwt.getGreen() / 255.0f, blueAwt.getBlue() / 255.0f};

            final PDAnnotationLink txtLink = new PDAnnotationLink();
            // The clickable area spans from (21, 65) to (391, 485). It pads the QR square by 10
            // points on three sides and by 60 points above.
            final PDRectangle position = new PDRectangle();
            position.setLowerLeftX(x - 10);
            position.setLowerLeftY(y - 10);
            position.setUpperRightX(x + s + 10);
            position.setUpperRightY(y + s + 60);
            txtLink.setRectangle(position);
            final PDActionURI action = new PDActionURI();
            action.setURI(link);
            txtLink.setAction(action);

            PdfUtils.addTextAt(contentStream, "Link zur direkten Validierung", x + 18, y - 5, 9, new PDColor(components, PDDeviceRGB.INSTANCE));

            final PDPage orgPage = originalDoc.getPage(0);

            try
            {
                // The annotation goes on the template's first page, because the template is the
                // document that is saved and returned; the overlay contributes only drawn content.
                orgPage.getAnnotations().add(txtLink);
            }
            catch(IOException ioe)
            {
                throw new ImpfZertException(ImpfZertException.Type.Unknown, ioe.toString(), ioe);
            }
        });

        // The content stream must be closed before the page is added and used as the overlay, or
        // its drawing operations would be incomplete.
        contentStream.close();
        overlayDoc.addPage(page);

        final Overlay overlayObj = new Overlay();
        final Map<Integer, String> ovmap = new HashMap<Integer, String>();
        // add the overlay
        overlayObj.setOverlayPosition(Overlay.Position.FOREGROUND);
        overlayObj.setInputPDF(originalDoc);
        overlayObj.setAllPagesOverlayPDF(overlayDoc);
        // An empty page map means no page-specific overlays, so the single overlay page is applied
        // to every page of the template.
        overlayObj.overlay(ovmap);

        // save the changed original document
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The template, now carrying the overlay and the link annotation, is serialized to memory
        // before both documents are closed.
        originalDoc.save(byteArrayOutputStream);

        originalDoc.close();
        overlayDoc.close();

        // and return it's new content as stream
        return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
    }

    private void fillForm(final @NotNull ImpfZertFormDataV2 data,
            final @NotNull PDDocument pdDocument, final @NotNull PDPageContentStream contentStream) throws IOException
    {
        // Dates print as day.month.year with two-digit day and month; for example 2021-03-01
        // becomes "01.03.2021".
        final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy").withLocale(Locale.getDefault());
        final String birthday = dateFormatter.format(data.getBirthday());

        final ImpfZertFormDataV2.VaccinationFormData firstVaccination = data.getFirstVaccination().orElse(null);
        final ImpfZertFormDataV2.VaccinationFormData secondVaccination = data.getSecondVaccination().orElse(null);

        // Positions are in PDF points measured from the bottom of the page. Name and birthday sit
        // on the line at y 700, and the birthday is 320 points to the right, at x 365.
        final int xstart = 45;
        final int ystart = 700;

        // name and birthday
        PdfUtils.addTextAt(contentStream, data.getPatientLastnameFirstnameTitle(), xstart, ystart, 14, black);
        PdfUtils.addTextAt(contentStream, birthday, xstart + 320, ystart, 14, black);

        if(firstVaccination != null)
        {
            // first dose information
            PdfUtils.addTextAt(contentStream, firstVaccination.getVaccineName(), xstart, ystart - 135, 14);
            PdfUtils.addTextAt(contentStream, firstVaccination.getManufactor(), xstart, ystart - 190, 14);

            final float y = 640;
            final float boxWidth = 230;
            final float boxHeight = 50;
            final Shape shape = new RoundRect(10);
            // A rounded box 230 by 50 points with corner radius 10 is filled in blue at (45, 640).
            // The labels are drawn at y 616 and 604 and the date at y 610.
            shape.fill(pdDocument, contentStream, new Position(xstart, y), boxWidth, boxHeight, new Color(blue.toRGB()), null);

            PdfUtils.addTextAt(contentStream, "1. Impfung am:", xstart + 5, y - 24, 14, white);
            PdfUtils.addTextAt(contentStream, "1st injection on:", xstart + 5, y - 36, 11, grey);
            // The date starts at x 150 in 18-point white, so it appears inside the blue box.
            PdfUtils.addTextAt(contentStream, firstVaccination.getVaccinationDate().format(dateFormatter), xstart + 105, y - 30, 18, white);

            // The second column at x 315 is only drawn when a first vaccination exists, mirroring
            // the first column's offsets.
            if(secondVaccination != null)
            {
                // second dose information
                final float xcol2 = 315;
                PdfUtils.addTextAt(contentStream, secondVaccination.getVaccineName(), xcol2, ystart - 135, 14, black);
                PdfUtils.addTextAt(contentStream, secondVaccination.getManufactor(), xcol2, ystart - 190, 14, black);

                shape.fill(pdDocument, contentStream, new Position(xcol2, y), boxWidth, boxHeight, new Color(blue.toRGB()), null);
                PdfUtils.addTextAt(contentStream, "2. Impfung am:", xcol2 + 5, y - 24, 14, white);
                PdfUtils.addTextAt(contentStream, "2nd injection on:", xcol2 + 5, y - 36, 11, grey);
                PdfUtils.addTextAt(contentStream, secondVaccination.getVaccinationDate().format(dateFormatter), xcol2 + 105, y - 30, 18, white);
            }
        }
    }
}
