/*
 * Builds the tooltip text for a category chart item, taking both keys to be
 * CategoryCodeLabelComparator objects. Spider web datasets show a translated difference label with
 * the normalized value less 100 as a percentage; other datasets show column label, row label and
 * the formatted value.
 */
package telnebex.client.chart;

import java.text.DecimalFormat;

import telnebex.client.chart.dataset.SpiderWebDataset;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.velocity.servlet.Parameters;

import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.data.category.CategoryDataset;

public class CategoryTooltipGenerator implements CategoryToolTipGenerator {

	/**
	 * Default pattern with grouping and one decimal: 1234.56 becomes 1,234.6.
	 */
	private DecimalFormat format = new DecimalFormat("#,##0.0"); //$NON-NLS-1$

	/**
	 * @see org.jfree.chart.labels.CategoryToolTipGenerator#generateToolTip(org.jfree.data.category.CategoryDataset, int, int)
	 */
	@Override
	public String generateToolTip(CategoryDataset dataset, int row, int column) {
		CategoryCodeLabelComparator rowKey = (CategoryCodeLabelComparator)dataset.getRowKey(row);
		CategoryCodeLabelComparator colKey = (CategoryCodeLabelComparator)dataset.getColumnKey(column);
		StringBuilder toolTip = new StringBuilder();

		DecimalFormat currentFormat = format;

		if (dataset instanceof telnebex.client.chart.dataset.CategoryDataset) {
			currentFormat = ((telnebex.client.chart.dataset.CategoryDataset)dataset).getDecimalFormat(rowKey, colKey);
		}

		if (dataset instanceof SpiderWebDataset) {
			toolTip.append(Parameters.get().getTranslation().getString("difference"));
			toolTip.append(": ");
			// A normalized value of 112.5 gives 12.5, which is formatted with the configured
			// spider web pattern and followed by a percent sign.
			Number number = ((SpiderWebDataset)dataset).getPoint(rowKey.getCode(), colKey.getCode())
				.getNormalizedValue() - 100.0;

			currentFormat = new DecimalFormat(WebProperties.getInstance(false).getSpiderWebDecimalFormat());
			toolTip.append(currentFormat.format(number));
			toolTip.append('%');

		} else {
			// An empty display label falls back to the original label held on the key.
			String label = colKey.toString();
			if (label.length() <= 0) {
				label = colKey.getOrignalLabel();
			}

			toolTip.append(label);
			toolTip.append(": "); //$NON-NLS-1$
			toolTip.append(rowKey.toString());
			// After the colon is appended the length is always above zero, so the equals sign is
			// always written.
			if (toolTip.length() > 0) {
				toolTip.append(" = "); //$NON-NLS-1$
			}

			// The value is looked up with the key objects themselves, which match by code.
			Number number = dataset.getValue(rowKey, colKey);
			toolTip.append(currentFormat.format(number));
		}
		return toolTip.toString();
	}

}
