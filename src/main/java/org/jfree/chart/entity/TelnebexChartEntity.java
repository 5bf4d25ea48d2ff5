package org.jfree.chart.entity;

import java.awt.Shape;

import org.jfree.chart.imagemap.ToolTipTagFragmentGenerator;
import org.jfree.chart.imagemap.URLTagFragmentGenerator;

/**
 * This class represents an area in the image map of a chart.
 */
public class TelnebexChartEntity extends ChartEntity {
	/**
	 * Constructor for TelnebexChartEntity
	 * @param area
	 * @param toolTipText
	 * @param urlText
	 */
	public TelnebexChartEntity(Shape area, String toolTipText, String urlText) {
		super(area, toolTipText, urlText);
	}
	
	
	/**
	 * Get the image map tag. The URL text is appended to the tag as it is.
	 * 
	 * @param toolTipTagFragmentGenerator  the tool tip fragment generator.
	 * @param urlTagFragmentGenerator  the URL fragment generator 
	 *                                 (<code>null</code> permitted).
	 * 
	 * @return An HTML area tag.
	 */
	public String getImageMapAreaTag(
			ToolTipTagFragmentGenerator toolTipTagFragmentGenerator,
			URLTagFragmentGenerator urlTagFragmentGenerator) {

		StringBuffer tag = new StringBuffer();
		// Empty strings count as absent; with neither a URL nor a tooltip, an empty string is
		// returned and no area tag is produced.
		boolean hasURL = (this.getURLText() != null && !this.getURLText().equals(""));
		boolean hasToolTip = (this.getToolTipText() != null && !this.getToolTipText().equals(""));
		if (hasURL || hasToolTip) {
			tag.append("<area shape=\"");
			tag.append(getShapeType());
			tag.append("\"");
			tag.append(" coords=\"");
			tag.append(getShapeCoords());
			tag.append("\"");
			if (hasToolTip) {
				// The generator is only used when a tooltip exists, so it must be non-null in that
				// case.
				tag.append(toolTipTagFragmentGenerator.generateToolTipFragment(
						getToolTipText()));
			}
			if (hasURL) {
				// The URL text goes in raw and must already be a complete attribute fragment with
				// a leading space, e.g. ` id="x"`.
				tag.append(getURLText());
			}
			if (!hasToolTip) {
				// Gives the area an empty alt when there is no tooltip text.
				tag.append(" alt=\"\"");
			}
			tag.append("/>");
		}
		return tag.toString();
	}
}
