/*
 * Holds the drawing settings for one point layer (color, size and symbol), which ColorScheme keeps
 * per layer and changes through the setters.
 */
package telnebex.webclient.utils.colorscheme;

import java.awt.Color;

/**
 * Defines the method and colors to be used when visualizing a point
 */


public class PointScheme {

	private Color pointColor;
	private int pointSize;
	private pointSymbols pointSymbol;
	
	/**
	 * ColorScheme looks these names up in upper case and hands them out in lower case.
	 */
	public enum pointSymbols {
		  SQUARE,
		  CIRCLE,
		  TRIANGLE,
		  STAR,
		  CROSS,
		  X;
	}
	
	/**
	 * The defaults a layer gets when ColorScheme creates a sub-scheme on first lookup: white, size
	 * 10, circle.
	 */
	public PointScheme() {
		pointColor = Color.WHITE;
		pointSize = 10;
		pointSymbol = pointSymbols.CIRCLE;
	}
	
	public PointScheme(Color pointColor, int pointSize, pointSymbols pointSymbol) {
		this.pointColor = pointColor;
		this.pointSize = pointSize;
		this.pointSymbol = pointSymbol;
	}

	
	public Color getPointColor() {
		return pointColor;
	}

	public void setPointColor(Color pointColor) {
		this.pointColor = pointColor;
	}

	public int getPointSize() {
		return pointSize;
	}

	public void setPointSize(int pointSize) {
		this.pointSize = pointSize;
	}

	public pointSymbols getPointSymbol() {
		return pointSymbol;
	}

	public void setPointSymbol(pointSymbols pointSymbol) {
		this.pointSymbol = pointSymbol;
	}
	
}
