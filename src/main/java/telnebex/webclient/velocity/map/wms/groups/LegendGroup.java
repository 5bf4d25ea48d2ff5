/*
 * Represents one legend entry: a value range, a fill color and the features inside it. Groups
 * built with the color-only constructor are marked empty and render as a translated "no data"
 * label; other groups render as "min - max" using the shared DecimalFormat. The color is also
 * available as #rrggbb hex and in URL-escaped form.
 */
package telnebex.webclient.velocity.map.wms.groups;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

import telnebex.webclient.common.WebviewTranslation;

public class LegendGroup {

	double max;
	double min;

	/**
	 * setFeatures stores the given collection itself, so Grouping's lists become the group's
	 * membership.
	 */
	Collection<Feature> features = new ArrayList();

	private Color color;

	private final DecimalFormat format;

	/**
	 * Set only by the color-only constructor, which leaves min and max at 0; toString does not
	 * read them in that case.
	 */
	private boolean empty = false;

	public LegendGroup(double min, double max, Color color, DecimalFormat format) {
		this(min, max, color, null, format);
	}

	/**
	 * A null features argument keeps the default empty list.
	 */
	public LegendGroup(double min, double max, Color color, Collection<Feature> features, DecimalFormat format) {
		this.format = format;
		setMin(min);
		setMax(max);
		setColor(color);
		if (features != null)
			setFeatures(features);
	}

	public LegendGroup(Color color, DecimalFormat format) {
		this.format = format;
		setColor(color);
		empty = true;
	}

	public Collection<Feature> getFeatures() {
		return features;
	}

	public void setFeatures(Collection<Feature> features) {
		this.features = features;
	}

	public boolean addChild(Feature feature) {

		return features.add(feature);
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public Color getColor() {
		return color;
	}

	public int getSize() {
		return 10;
	}

	/**
	 * Example: Color(255, 8, 0) gives "#ff0800" in lowercase hex.
	 */
	public String getHexColor() {
		StringBuffer sb = new StringBuffer("#");
		sb.append(hex(color.getRed()));
		sb.append(hex(color.getGreen()));
		sb.append(hex(color.getBlue()));
		return sb.toString();
	}

	public String getURLEscapedHexColor() {
		try {
			return URLEncoder.encode(getHexColor(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Reached only if UTF-8 is unsupported; "%23" is the URL-encoded "#".
			return "%23FF0000"; // default to red
		}
	}

	/**
	 * Pads to two digits, so 8 becomes "08" while 200 stays "c8".
	 */
	private String hex(int i) {
		String h = Integer.toHexString(i);
		if (i < 16)
			h = "0" + h;
		return h;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Counts the current collection, which for the missing-value group means missing features.
	 */
	public int getNumMembers() {
		return features.size();
	}

	public boolean isEmpty() {
		return empty;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		if (isEmpty()) {
			ResourceBundle translation = WebviewTranslation.getTranslation();
			stringBuilder.append(translation.getString("nolegendgroupdata"));
		} else {
			stringBuilder.append(format.format(getMin())).append(" - ").append(format.format(getMax()));
		}
		return stringBuilder.toString();
	}
}
