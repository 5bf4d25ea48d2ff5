package telnebex.client.chart.tools;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Utility class to get various font measurements to allow positioning.
 */
public class ChartFontTools {
    private FontRenderContext fontrendercontext;
    private Font font;
    public ChartFontTools(Font font) {
        this.font = font;
        // Identity transform, no antialiasing and no fractional metrics, so sizes do not depend on
        // any screen or Graphics2D.
        fontrendercontext = new FontRenderContext(new AffineTransform(), false, false);
    }
    public int getStringWidth(String label) {
        Rectangle2D box = font.getStringBounds(label, fontrendercontext);
        if (box == null) return 0;
        // The width is truncated, e.g. 12.8 becomes 12.
        return (int) box.getWidth();
    }
    public int getStringHeight() {
        // Uses fixed sample text, so the result is the font's line height whatever the label.
        LineMetrics lm = font.getLineMetrics("abcdefg", fontrendercontext);
        if (lm == null) return 0;
        return (int) lm.getHeight();
    }
    /**
     * This allows the Font to be set after constructing the
     * class.
     *
     * @param font - The font to set.
     */
    public void setFont(Font font) {
        this.font = font;
    }

}
