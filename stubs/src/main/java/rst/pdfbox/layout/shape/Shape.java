/*
 * Stand-in for a shape of the pdfbox layout library (not served by a registry this build reaches):
 * fills the shape below its upper left corner in the given colour.
 */
package rst.pdfbox.layout.shape;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

import rst.pdfbox.layout.text.Position;

public interface Shape {

    /**
     * The listener of the real library is not called by this stand-in.
     */
    void fill(PDDocument pdDocument, PDPageContentStream contentStream, Position upperLeft, float width, float height,
              Color color, Object drawListener) throws IOException;
}
