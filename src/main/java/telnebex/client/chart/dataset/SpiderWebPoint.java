/*
 * Holds one value of a spider-web chart: the raw cell value (null for an empty cell), a normalized
 * percentage that SpiderWebDataset sets later, and the series and axis keys, whose codes and
 * toString labels it exposes.
 */
package telnebex.client.chart.dataset;

import telnebex.client.chart.CategoryCodeLabelComparator;

public class SpiderWebPoint {
    private Double cellvalue;
    /**
     * Stays null until set. SpiderWebDataset never sets it for a point whose cell value is null.
     */
    private Double normalizedValue;
    private CategoryCodeLabelComparator seriesCodeLabel;
    private CategoryCodeLabelComparator axisCodeLabel;

    public SpiderWebPoint (Double cellvalue, CategoryCodeLabelComparator seriesCodeLabel, CategoryCodeLabelComparator axisCodeLabel) {
        this.seriesCodeLabel = seriesCodeLabel;
        this.axisCodeLabel = axisCodeLabel;
        this.cellvalue = cellvalue;
    }

    public String getAxisLabel() {
        return axisCodeLabel.toString();
    }

    public String getAxisCode() {
        return axisCodeLabel.getCode();
    }

    public Double getCellvalue() {
        return cellvalue;
    }

    public String getSeriesLabel() {
        return seriesCodeLabel.toString();
    }

    public String getSeriesCode() {
        return seriesCodeLabel.getCode();
    }

    public Double getNormalizedValue() {
        return normalizedValue;
    }

    public void setNormalizedValue(Double normalizedValue) {
        this.normalizedValue = normalizedValue;
    }

    /**
     * Joins the series and axis labels as "series | axis". Unlike the getters, it tolerates null
     * keys by leaving that side empty.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (seriesCodeLabel != null) {
            sb.append(seriesCodeLabel.toString());
        }
        sb.append(" | ");
        if (axisCodeLabel != null) {
            sb.append(axisCodeLabel.toString());
        }
        return sb.toString();
    }
}
