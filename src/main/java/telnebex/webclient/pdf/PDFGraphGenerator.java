/*
 * Produces PDF markup of graph images: each item of a non-empty graph list gets an optional
 * centred heading and its image, with page breaks between items, and otherwise the single graph
 * path is used.
 */
package telnebex.webclient.pdf;

import java.util.List;

import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.velocity.cube.MultiGraphItem;

public class PDFGraphGenerator {

	private final List<MultiGraphItem> graphs;
	private final String graph;

	public PDFGraphGenerator(List<MultiGraphItem> graphs, String graph) {
		this.graphs = graphs;
		this.graph = graph;
	}

	public String getContent() {
		final StringBuilder html = new StringBuilder();
		if (graphs != null && !graphs.isEmpty()) {
			boolean first = true;
			for (MultiGraphItem multiGraphItem : graphs) {
				// The break goes before every item but the first, so three graphs give two "<pb
				// />" tags.
				if (!first) {
					html.append("<pb />");
				}
				first = false;
				final String graph = multiGraphItem.getImage();
				final String label = multiGraphItem.getLabel();
				if (label != null && label.length() > 0) {
					html.append("<center><h4>");
					html.append(label);
					html.append("</h4></center>");
				}
				addImage(html, graph);
			}
		} else {
			addImage(html, graph);
		}

		return html.toString();
	}

	/**
	 * Image sources are the servlet base URL joined directly to the given relative path.
	 */
	private void addImage(final StringBuilder html, String graph) {
		final String baseURL = ServletUtils.getBaseUrl();
		html.append("<img src=\"");
		html.append(baseURL);
		html.append(graph);
		html.append("\" />");
	}

}
