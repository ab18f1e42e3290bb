/*
 * Stamps the data of an EU vaccination certificate onto a classpath PDF template and returns the
 * merged PDF along with the original QR content. The items list maps certificate data to text
 * lines at page-fraction positions, and the QR code image is drawn into qrCodeBox. All of this
 * goes onto one overlay page that matches the template's first page and is laid over the template
 * pages.
 */
package de.syvivik.impfzert.eu.customizer;

import de.syvivik.impfzert.common.pdf.PdfUtils;
import de.syvivik.impfzert.eu.json.CertificationData;
import de.syvivik.impfzert.eu.json.VaccinationData;
import de.syvivik.impfzert.eu.util.EuCertificateDesc;
import de.syvivik.impfzert.model.ImpfZert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.jetbrains.annotations.NotNull;

public class EuVaccinationCertCustomizer {


	/*
	 * Document dimensions and font size
	 */
	private final float DOC_HEIGHT = 1411f;
	private final float DOC_WIDTH = 1000f;
	private final float FONT_SIZE = 9f;
	/**
	 * Positions are fractions of width from the left and of height from the top. The country line
	 * is always "DE". Name, birthday and UVCI sit at the right edge, rotated by 180 degrees. In
	 * the UVCI, every "URN:UVCI" occurrence is removed, so any characters after it remain.
	 */
	@NotNull
	private final List<PdfItem> items = Arrays.asList(
			new PdfItem(0.039f, 0.6080794f, data -> "COVID-19"),
			new PdfItem(0.039f, 0.6523742f, data -> data.getVaccinationData().map(VaccinationData::getVaccineType).orElse("")),
			new PdfItem(0.039f, 0.7115521f, data -> data.getVaccinationData().map(VaccinationData::getVaccineName).orElse("")),
			new PdfItem(0.039f, 0.7647059f, data -> data.getVaccinationData().map(VaccinationData::getManufacturerName).orElse("")),
			new PdfItem(0.039f, 0.83699507f, data -> data.getVaccinationData().map(VaccinationData::getDoses).orElse("")),
			new PdfItem(0.039f, 0.87987244f, data -> data.getVaccinationData().map(VaccinationData::getVaccinationDate).orElse("")),
			new PdfItem(0.039f, 0.92062366f, data -> "DE"),
			new PdfItem(0.039f, 0.9617293f, data -> data.getVaccinationData().map(VaccinationData::getInstitute).orElse("")),
			new PdfItem(0.949f, 0.19985826f, Math.toRadians(180d), CertificationData::getName),
			new PdfItem(0.949f, 0.13465627f, Math.toRadians(180d), CertificationData::getBirthday),
			new PdfItem(0.949f, 0.056697376f, Math.toRadians(180d), data -> data.getVaccinationData().map(vaccinationData -> vaccinationData.getUvci().replace("URN:UVCI", "")).orElse(""))
	);

	/**
	 * The four values are page fractions: left edge, top edge from the top, width, height.
	 */
	private final PDRectangle qrCodeBox = new PDRectangle(0.786f, 0.3245925f, 0.157f, 0.111977324f);

	@NotNull
	public ImpfZert customizeVaccinationCertificate(@NotNull EuCertificateDesc euCode) throws IOException {

		CertificationData certificationData = euCode.getCertificationData();
		// Only vaccination certificates are accepted, because most items read getVaccinationData.
		if (!certificationData.getVaccinationData().isPresent()) {
			throw new UnsupportedOperationException("Kann nur Impfzertifikate customisieren!");
		}
		//read the template from the classpath
		// The template's first page fixes the overlay page size, so coordinates scale to any
		// template size.
		PDDocument originalDoc;
		try (InputStream inputStream = getClass().getResourceAsStream("/content/impfzertifikat_eu_vorlage.pdf")) {
			originalDoc = PDDocument.load(inputStream);
		}
		//Create an empty Document for Overlay which is the size of the template page
		PDDocument overlayDoc = new PDDocument();
		PDColor color = new PDColor(new float[]{0.85f, 0.44f, 0.00f, 0.33f}, PDDeviceCMYK.INSTANCE);
		PDPage page = new PDPage(originalDoc.getPage(0).getMediaBox());

		try (PDPageContentStream contentStream = new PDPageContentStream(overlayDoc, page, PDPageContentStream.AppendMode.APPEND, true)) {
			float h = page.getMediaBox().getHeight();
			float w = page.getMediaBox().getWidth();

			for(PdfItem item : items){
				float x = item.getX() * w;
				// This flips a top-based fraction into PDF's bottom-up y; for example, y 0.6080794
				// on a 1411-high page gives 1411 - 858 = 553.
				float y = h - (item.getY() * h);
				float r = item.getR();
				String s = item.getText(certificationData);
				// Unrotated items were built with exactly 0, so the float equality holds; the
				// three right-edge items take the rotated path.
				if(r == 0) {
					PdfUtils.addTextAt(contentStream,
							s,
							x,
							y,
							FONT_SIZE,
							color);
				}else{
					PdfUtils.addTextRotatedAt(contentStream, s, x, y, FONT_SIZE, r, color);
				}
			}
			PDImageXObject imageXObject = LosslessFactory.createFromImage(overlayDoc,euCode.getQrCode());

			// This yields the box's right edge and top edge in points; for a 1000 by 1411 page, ix
			// = 943, iy ≈ 953 and is = min(158.0, 157) = 157, so the square fits both box
			// dimensions.
			float ix = w * (qrCodeBox.getLowerLeftX() + qrCodeBox.getWidth() );
			float iy = h - h * qrCodeBox.getLowerLeftY();
			float is = Math.min(qrCodeBox.getHeight() * h, qrCodeBox.getWidth() * w);

			// A 180-degree turn around (ix, iy) puts the drawn square at (ix - is, iy - is)..(ix,
			// iy), inside the box and upside down; this transform stays active, so nothing
			// unrotated may be drawn after it.
			Matrix m = Matrix.getTranslateInstance(ix, iy);
			m.rotate(Math.toRadians(180));
			m.translate(-ix, -iy);
			contentStream.transform(m);

			contentStream.drawImage(imageXObject, ix, iy, is, is);
		}

		overlayDoc.addPage(page);

		Overlay overlayObj = new Overlay();
		// The overlay goes in the foreground, and its one page is reused for every template page;
		// the empty map means no per-page overlays.
		overlayObj.setOverlayPosition(Overlay.Position.FOREGROUND);
		overlayObj.setInputPDF(originalDoc);
		overlayObj.setAllPagesOverlayPDF(overlayDoc);
		overlayObj.overlay(new HashMap<>());

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// The overlay result lives in originalDoc, which is serialized before either document is
		// closed.
		originalDoc.save(byteArrayOutputStream);
		originalDoc.close();
		overlayDoc.close();

		return new ImpfZert(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()), euCode.getQrCodeContent());
	}



}
