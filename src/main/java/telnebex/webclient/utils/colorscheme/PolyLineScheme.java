package telnebex.webclient.utils.colorscheme;

import java.awt.Color;

/**
 * A polyline color scheme.
 */
public class PolyLineScheme {

  private Color polyLineColor;
  private Color polyLineBorderColor;
  private float polyLineBorderWidth;
  private float polyLineWidth;

  /**
   * Creates a default polyline color scheme.
   */
  public PolyLineScheme() {
    polyLineColor = Color.WHITE;
    polyLineBorderColor = Color.black;
    polyLineWidth = 3.0f;
    polyLineBorderWidth = 5.0f;
  }

  /**
   * Creates a polyline color scheme.
   *
   * @param lineColor the color to fill out polylines with.
   * @param borderColor the color to outline the fill-polygon with.
   * @param lineWidth the polyline line width.
   * @param borderWidth the line width of the polygon border.
   */
  public PolyLineScheme(Color lineColor, Color borderColor, float lineWidth, float borderWidth) {
    // Values are stored as given. No check is made for null colors or negative widths, and the
    // setters behave the same way.
    polyLineColor = lineColor;
    polyLineBorderColor = borderColor;
    polyLineWidth = lineWidth;
    polyLineBorderWidth = borderWidth;
  }

  public Color getPolyLineColor() {
    return polyLineColor;
  }

  public void setPolyLineColor(Color polyLineColor) {
    this.polyLineColor = polyLineColor;
  }

  public Color getPolyLineBorderColor() {
    return polyLineBorderColor;
  }

  public void setPolyLineBorderColor(Color polyLineBorderColor) {
    this.polyLineBorderColor = polyLineBorderColor;
  }

  public float getPolyLineBorderWidth() {
    return polyLineBorderWidth;
  }

  public void setPolyLineBorderWidth(float polyLineBorderWidth) {
    this.polyLineBorderWidth = polyLineBorderWidth;
  }

  public float getPolyLineWidth() {
    return polyLineWidth;
  }

  public void setPolyLineWidth(float polyLineWidth) {
    this.polyLineWidth = polyLineWidth;
  }
}
