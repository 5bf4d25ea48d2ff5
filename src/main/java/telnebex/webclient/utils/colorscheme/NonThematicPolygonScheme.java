package telnebex.webclient.utils.colorscheme;

import java.awt.Color;

/**
 * The colors of map polygons that show no data (non-thematic layers): fill, border, border
 * thickness and the opacity of the fill.
 */
public class NonThematicPolygonScheme {

	private Color fillColor;
	private Color borderColor;
	private int borderThickness;
	private double alpha;

	/**
	 * Creates the default scheme: light grey fill at half opacity with a thin black border.
	 */
	public NonThematicPolygonScheme() {
		fillColor = Color.LIGHT_GRAY;
		borderColor = Color.BLACK;
		borderThickness = 1;
		alpha = 0.5;
	}

	public Color getFillColor() {
		return fillColor;
	}

	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}

	public Color getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	public int getBorderThickness() {
		return borderThickness;
	}

	public void setBorderThickness(int borderThickness) {
		this.borderThickness = borderThickness;
	}

	public double getAlpha() {
		return alpha;
	}

	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}
}
