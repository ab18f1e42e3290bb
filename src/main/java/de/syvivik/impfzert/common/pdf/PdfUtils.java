package de.syvivik.impfzert.common.pdf;

import de.syvivik.impfzert.api.ImpfZertException;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.util.Matrix;
import org.jetbrains.annotations.NotNull;

/**
 * The type Pdf utils.
 */
public class PdfUtils {

    /**
     * Add text at.
     *
     * @param contentStream the content stream
     * @param value         the value
     * @param x             the x
     * @param y             the y
     * @throws IOException the io exception
     */
    public static void addTextAt(
        @NotNull final PDPageContentStream contentStream,
        @NotNull final String value,
        final float x,
        final float y
    ) throws IOException {
        // The shorter overload always draws 11-point Helvetica in whatever fill colour the stream
        // currently has.
        addTextAt(contentStream, value, x,y,11);
    }

    /**
     * Add text at.
     *
     * @param contentStream the content stream
     * @param value         the value
     * @param x             the x
     * @param y             the y
     * @param fontSize      the font size
     * @throws IOException the io exception
     */
    public static void addTextAt(
        @NotNull final PDPageContentStream contentStream,
        @NotNull final String value,
        final float x,
        final float y,
        final float fontSize
    ) throws IOException {
        // Line spacing is a quarter more than the font size, so 11 points gives a step of 13.75
        // points between lines.
        final float leading = fontSize * 1.25f;

        contentStream.setFont(PDType1Font.HELVETICA, fontSize);
        contentStream.beginText();
        contentStream.newLineAtOffset(x, y);
        // Each "\n" begins a new line, but a trailing newline adds no empty line because split
        // drops trailing empty strings.
        for (final String line: value.split("\n")) {
            contentStream.showText(line);
            // The text position moves down by the leading after every line, including the last,
            // which has no visible effect because endText follows.
            contentStream.moveTextPositionByAmount(0, -leading);
        }
        contentStream.endText();
    }

    /**
     * Add text at.
     *
     * @param contentStream the content stream
     * @param value         the value
     * @param x             the x
     * @param y             the y
     * @param fontSize      the font size
     * @param color         the color
     */
    public static void addTextAt(
        @NotNull final PDPageContentStream contentStream,
        @NotNull final String value,
        final float x,
        final float y,
        final float fontSize,
        @NotNull final PDColor color
    ) {
        // Unlike the overload without colour, this one wraps IOException in an unchecked
        // ImpfZertException, so callers need no throws clause.
        try {
            final float leading = fontSize * 1.25f;

            contentStream.setFont(PDType1Font.HELVETICA, fontSize);
            contentStream.beginText();
            // The fill colour is set inside the text object and is not reset afterwards, so later
            // drawing on the same stream keeps it.
            contentStream.setNonStrokingColor(color);
            contentStream.newLineAtOffset(x, y);
            for (final String line: value.split("\n")) {
                contentStream.showText(line);
                contentStream.moveTextPositionByAmount(0, -leading);
            }
            contentStream.endText();
        } catch (final IOException ioe) {
            throw new ImpfZertException(ImpfZertException.Type.Unknown, ioe.toString(), ioe);
        }
    }

    /**
     * Add text rotated at.
     *
     * @param contentStream the content stream
     * @param value         the value
     * @param x             the x
     * @param y             the y
     * @param fontSize      the font size
     * @param r             the r
     * @param color         the color
     */
    public static void addTextRotatedAt(
        @NotNull final PDPageContentStream contentStream,
        @NotNull final String value,
        final float x,
        final float y,
        final float fontSize,
        final float r,
        @NotNull final PDColor color
    ) {
        // Draws multi-line text turned by r about its own start point (x, y), wrapping IOException
        // like the coloured overload.
        try {
            final float leading = fontSize * 1.25f;

            contentStream.setFont(PDType1Font.HELVETICA, fontSize);
            contentStream.beginText();
            contentStream.setNonStrokingColor(color);

            // rotate around the point (x, y)
            final Matrix matrix = Matrix.getTranslateInstance(x, y);
            // Translate, rotate, translate back gives a rotation about (x, y) rather than about
            // the page origin; the angle r goes to Matrix.rotate as given.
            matrix.rotate(r);
            matrix.translate(-x, -y);

            // setTextMatrix replaces the text matrix, so newLineAtOffset(x, y) afterwards starts
            // the text exactly at the pivot point.
            contentStream.setTextMatrix(matrix);
            contentStream.newLineAtOffset(x, y);
            for (final String line: value.split("\n")) {
                contentStream.showText(line);
                // Moving by (0, -leading) is taken in the rotated text space, so following lines
                // step along the rotated direction.
                contentStream.moveTextPositionByAmount(0, -leading);
            }
            contentStream.endText();
        } catch (final IOException ioe) {
            throw new ImpfZertException(ImpfZertException.Type.Unknown, ioe.toString(), ioe);
        }
    }
}
