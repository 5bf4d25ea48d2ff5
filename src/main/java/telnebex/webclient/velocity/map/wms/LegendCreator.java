package telnebex.webclient.velocity.map.wms;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.velocity.map.wms.groups.LegendGroup;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Draws the legend of a thematic map as an SVG document: the header on top, then one row per
 * legend group with a swatch of the group's colour and the label "min - max (n)", n being the
 * number of map features in the group. A group without data gets an empty, grey-bordered swatch
 * and the no-data label, as in the PDF legend.
 * <p>
 * The image is written to a file in the web client's temporary folder, so that it can be merged
 * with the map image (SVGImageMerger reads the integer width and height of the root element).
 */
public class LegendCreator {

	private static Log log = LogFactory.getLog(LegendCreator.class);

	private static final String SVG_NAMESPACE = "http://www.w3.org/2000/svg";

	private static final int MARGIN = 10;
	private static final int SWATCH_WIDTH = 20;
	private static final int SWATCH_HEIGHT = 14;
	private static final int ROW_HEIGHT = 20;
	private static final int LABEL_GAP = 8;
	private static final Color EMPTY_BORDER = new Color(0xdd, 0xdd, 0xdd);

	private static final Font HEADER_FONT = new Font("SansSerif", Font.BOLD, 12);
	private static final Font LABEL_FONT = new Font("SansSerif", Font.PLAIN, 11);

	private final String header;

	private final Collection<LegendGroup> groups;

	/**
	 * @param header the legend's header, e.g. the measure shown (null for none)
	 * @param groups the map's legend groups, in the order they are listed
	 */
	public LegendCreator(String header, Collection<LegendGroup> groups) {
		this.header = header;
		this.groups = groups;
	}

	/**
	 * Draws the legend and writes it to a new SVG file in the temporary folder.
	 *
	 * @return the SVG file, or null if it could not be written
	 */
	public File getLegendImage() {
		Document document = GenericDOMImplementation.getDOMImplementation().createDocument(SVG_NAMESPACE, "svg", null);
		SVGGraphics2D g2 = new SVGGraphics2D(document);

		List<String> labels = new ArrayList<String>();
		for (LegendGroup group : groups) {
			labels.add(group.toString() + " (" + group.getNumMembers() + ")");
		}

		// measure first, so the canvas fits the text
		FontMetrics headerMetrics = g2.getFontMetrics(HEADER_FONT);
		FontMetrics labelMetrics = g2.getFontMetrics(LABEL_FONT);
		int width = 0;
		int headerHeight = 0;
		if (header != null) {
			width = headerMetrics.stringWidth(header);
			headerHeight = headerMetrics.getHeight() + MARGIN / 2;
		}
		for (String label : labels) {
			width = Math.max(width, SWATCH_WIDTH + LABEL_GAP + labelMetrics.stringWidth(label));
		}
		width += 2 * MARGIN;
		int height = 2 * MARGIN + headerHeight + labels.size() * ROW_HEIGHT;

		int y = MARGIN;
		if (header != null) {
			g2.setFont(HEADER_FONT);
			g2.setColor(Color.BLACK);
			g2.drawString(header, MARGIN, y + headerMetrics.getAscent());
			y += headerHeight;
		}

		g2.setFont(LABEL_FONT);
		int row = 0;
		for (LegendGroup group : groups) {
			int swatchTop = y + (ROW_HEIGHT - SWATCH_HEIGHT) / 2;
			if (group.isEmpty()) {
				g2.setColor(EMPTY_BORDER);
				g2.drawRect(MARGIN, swatchTop, SWATCH_WIDTH, SWATCH_HEIGHT);
			} else {
				g2.setColor(group.getColor());
				g2.fillRect(MARGIN, swatchTop, SWATCH_WIDTH, SWATCH_HEIGHT);
				g2.setColor(Color.BLACK);
				g2.drawRect(MARGIN, swatchTop, SWATCH_WIDTH, SWATCH_HEIGHT);
			}
			g2.setColor(Color.BLACK);
			int baseline = y + (ROW_HEIGHT + labelMetrics.getAscent() - labelMetrics.getDescent()) / 2;
			g2.drawString(labels.get(row), MARGIN + SWATCH_WIDTH + LABEL_GAP, baseline);
			y += ROW_HEIGHT;
			row++;
		}

		g2.setSVGCanvasSize(new Dimension(width, height));

		try {
			File file = ServletUtils.createTempFile("legend", ".svg");
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				g2.stream(out, true);
			} finally {
				out.close();
			}
			return file;
		} catch (IOException e) {
			log.error("Could not write the map legend", e);
			return null;
		}
	}
}
