/*
 * Produces the finished certificate PDF by loading a template from the classpath and stamping a
 * one-page overlay onto it. createForm opens the overlay content stream and lets fillForm write
 * the patient name, birthday and up to two vaccination columns. It then draws the optional QR code
 * and the label of the optional link, attaching the clickable link annotation to the template's
 * first page. Only after the stream is closed and the page added does the overlay run in the
 * foreground on every template page; the merged template is saved into memory and returned as a
 * byte stream.
 */
package de.syvivik.impfzert.v1.pdf;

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

/**
 * Generator for creating an impf certificate form v1 with signed vaccination data
 *
 * The form template is overlaid with the patient and vaccination data, the qr code image
 * and a text link.
 */
public class ImpfZertFormGeneratorV1 {

    /**
     * Formats vaccination dates as two-digit day, two-digit month and four-digit year, separated
     * by dots.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * CMYK colours: black is 80 percent key only, white has no ink, and grey is 20 percent key.
     * Blue is converted to RGB where the rounded boxes need an AWT colour.
     */
    final PDColor blue = new PDColor(new float[]{.9f, .6f, 0f, 0f}, PDDeviceCMYK.INSTANCE);
    final PDColor black = new PDColor(new float[]{0f, 0f, 0f, 0.8f}, PDDeviceCMYK.INSTANCE);
    final PDColor white = new PDColor(new float[]{0f, 0f, 0f, 0f}, PDDeviceCMYK.INSTANCE);
    final PDColor grey = new PDColor(new float[]{0f, 0f, 0f, .2f}, PDDeviceCMYK.INSTANCE);


    public InputStream createForm(@NotNull ImpfZertFormDataV1 data) throws IOException {

        final PDDocument originalDoc;
        // The try block closes the resource stream once the template has been loaded.
        try (InputStream inputStream = getClass().getResourceAsStream("/content/impfzertifikat_vorlage.pdf")) {
            originalDoc = PDDocument.load(inputStream);
        }
        final PDDocument overlayDoc = new PDDocument();
        final PDPage page = new PDPage();
        // The two flags make the stream append to the page content and compress it; the page is
        // only added to the overlay document after the stream is closed.
        final PDPageContentStream contentStream = new PDPageContentStream(overlayDoc, page, true, true);

        fillForm(data, overlayDoc, contentStream);

        // The QR square has its lower-left corner at (31, 75) and is 350 points wide, so it
        // reaches (381, 425).
        final float x = 31f; // qr code position x
        final float s = 350f; // qr code size
        final float y = 75f; // qr code position y

        data.getQRCode().ifPresent(qrCode -> {
            // IOException is checked and cannot leave the lambda, so it is rethrown wrapped in an
            // ImpfZertException.
            try {
                PDImageXObject imageXObject = LosslessFactory.createFromImage(overlayDoc, qrCode);
                contentStream.drawImage(imageXObject, x, y, s, s);
            } catch (IOException ioe) {
                throw new ImpfZertException(ImpfZertException.Type.Unknown, ioe.toString(), ioe);
            }
        });

        data.getLink().ifPresent(link -> {
            final Color blueAwt = Color.blue;
            final float[] c = new float[]{blueAwt.getRed() / 255f, blueAwt.getGreen() / 255f, blueAwt.getBlue() / 255f};
            final PDAnnotationLink txtLink = new PDAnnotationLink();
            // Clickable area runs from x 21 to 391 and y 65 to 485, covering the QR square with a
            // margin and the label drawn just below it at (49, 70).
            final PDRectangle position = new PDRectangle();
            position.setLowerLeftX(x - 10);
            position.setLowerLeftY(y - 10);
            position.setUpperRightX(x + s + 10);
            position.setUpperRightY(y + 410);
            txtLink.setRectangle(position);
            final PDActionURI action = new PDActionURI();
            action.setURI(link);
            txtLink.setAction(action);
            PdfUtils.addTextAt(contentStream, "Link zur direkten Validierung", x + 18, y - 5, 9, new PDColor(c, PDDeviceRGB.INSTANCE));
            // The annotation goes on the template's first page, which is the document that gets
            // saved; the overlay document only supplies drawn content.
            final PDPage orgPage = originalDoc.getPage(0);

            try {
                orgPage.getAnnotations().add(txtLink);
            } catch (IOException ioe) {
                throw new ImpfZertException(ImpfZertException.Type.Unknown, ioe.toString(), ioe);
            }
        });

        // Closing flushes the drawing commands, so every drawing step on this page must come
        // before this point.
        contentStream.close();

        overlayDoc.addPage(page);

        final Overlay overlayObj = new Overlay();
        // An empty per-page map leaves the all-pages overlay set below in charge of every template
        // page.
        final Map<Integer, String> ovmap = new HashMap<>();

        overlayObj.setOverlayPosition(Overlay.Position.FOREGROUND);
        overlayObj.setInputPDF(originalDoc);
        overlayObj.setAllPagesOverlayPDF(overlayDoc);
        // Applies the overlay to the template document itself, which is why the template is what
        // gets saved.
        overlayObj.overlay(ovmap);

        // Write the document to memory and return it as an input stream
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        originalDoc.save(byteArrayOutputStream);

        originalDoc.close();
        overlayDoc.close();

        return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
    }

    private void fillForm(@NotNull ImpfZertFormDataV1 data, @NotNull PDDocument pdDocument, @NotNull PDPageContentStream contentStream) throws IOException {

        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy").withLocale(Locale.getDefault());

        final String birthday = dateFormatter.format(data.getBirthday());
        final ImpfZertFormDataV1.VaccinationFormData firstVaccination = data.getFirstVaccination().orElse(null);
        final ImpfZertFormDataV1.VaccinationFormData secondVaccination = data.getSecondVaccination().orElse(null);

        // Left margin of the name line and the first vaccination column; name and birthday share
        // the baseline at y 700, with the birthday starting at x 365.
        final int xstart = 45;
        final int ystart = 700;

        PdfUtils.addTextAt(contentStream, data.getPatientLastnameFirstnameTitle(), xstart, ystart, 14, black);
        PdfUtils.addTextAt(contentStream, birthday, 365, ystart, 14, black);

        // The second vaccination is only drawn inside this block, so it never appears without a
        // first one.
        if (firstVaccination != null) {
            PdfUtils.addTextAt(contentStream, firstVaccination.getVaccineName(), xstart, 565, 14f);
            PdfUtils.addTextAt(contentStream, firstVaccination.getManufactor(), xstart, 510, 14f);

            // Each date box is a 230 by 50 rounded rectangle whose upper-left corner sits at y
            // 640, so it spans y 590 to 640. The German label at 616, the English label at 604 and
            // the date at 610 all fall inside it.
            final float ystartb = 640;
            final float sizex = 230;
            final float sizey = 50;

            Shape shape = new RoundRect(10f);
            shape.fill(pdDocument, contentStream, new Position(xstart, ystartb), sizex, sizey, new java.awt.Color(blue.toRGB()), null);

            PdfUtils.addTextAt(contentStream, "1. Impfung am:", xstart+5, ystartb-24, 14f, white);
            PdfUtils.addTextAt(contentStream, "1st injection on:", xstart+5, ystartb-36, 11f, grey);
            PdfUtils.addTextAt(contentStream, firstVaccination.getVaccinationDate().format(formatter), xstart+105, ystartb-30, 18f, white);
            if (secondVaccination != null) {
                // The second column starts 270 points right of the first, at x 315, leaving 40
                // points between the two 230-wide boxes.
                final float xcol2 = 270+xstart;
                PdfUtils.addTextAt(contentStream, secondVaccination.getVaccineName(), xcol2, 565, 14f, black);
                PdfUtils.addTextAt(contentStream, secondVaccination.getManufactor(), xcol2, 510, 14f, black);

                shape.fill(pdDocument, contentStream, new Position(xcol2, ystartb), sizex, sizey, new java.awt.Color(blue.toRGB()), null);
                PdfUtils.addTextAt(contentStream, "2. Impfung am:", xcol2+5, ystartb-24, 14f, white);
                PdfUtils.addTextAt(contentStream, "2nd injection on:", xcol2+5, ystartb-36, 11f, grey);
                PdfUtils.addTextAt(contentStream, secondVaccination.getVaccinationDate().format(formatter), xcol2+105, ystartb-30, 18f, white);
            }
        }

    }
}
