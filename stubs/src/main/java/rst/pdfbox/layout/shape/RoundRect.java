/*
 * Stand-in for the rounded rectangle of the pdfbox layout library (not served by a registry this
 * build reaches).
 */
package rst.pdfbox.layout.shape;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

import rst.pdfbox.layout.text.Position;

public class RoundRect implements Shape {

    /** Distance of a Bezier control point that approximates a quarter circle. */
    private static final float KAPPA = 0.5522848f;

    private final float cornerRadius;

    public RoundRect(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    @Override
    public void fill(PDDocument pdDocument, PDPageContentStream contentStream, Position upperLeft, float width,
                     float height, Color color, Object drawListener) throws IOException {
        final float r = Math.min(cornerRadius, Math.min(width, height) / 2);
        final float k = r * KAPPA;
        final float left = upperLeft.getX();
        final float top = upperLeft.getY();
        final float right = left + width;
        final float bottom = top - height;

        contentStream.setNonStrokingColor(color);
        contentStream.moveTo(left + r, bottom);
        contentStream.lineTo(right - r, bottom);
        contentStream.curveTo(right - r + k, bottom, right, bottom + r - k, right, bottom + r);
        contentStream.lineTo(right, top - r);
        contentStream.curveTo(right, top - r + k, right - r + k, top, right - r, top);
        contentStream.lineTo(left + r, top);
        contentStream.curveTo(left + r - k, top, left, top - r + k, left, top - r);
        contentStream.lineTo(left, bottom + r);
        contentStream.curveTo(left, bottom + r - k, left + r - k, bottom, left + r, bottom);
        contentStream.closePath();
        contentStream.fill();
    }
}
