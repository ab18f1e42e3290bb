/*
 * Stand-in for a point of the pdfbox layout library (not served by a registry this build reaches).
 */
package rst.pdfbox.layout.text;

public class Position {
    private final float x;
    private final float y;

    public Position(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
