/*
 * Builds a spider-web chart dataset from a tabulated table. Each category of the reference
 * category's variable becomes a series, and each measure-dimension category becomes an axis. The
 * constructor runs prepareData, which makes sure the reference category is among the series,
 * regroups the cells series by series, wraps each cell in a SpiderWebPoint and indexes it by
 * series and axis code. normalizeSeries then expresses every profile value as a percentage of the
 * reference value on the same axis and adds the results to the inherited DefaultCategoryDataset.
 * getPoint looks up the stored points afterwards.
 */
package telnebex.client.chart.dataset;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.EmptyCellException;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.client.app.explorer.data.Variable;
import telnebex.client.chart.CategoryCodeLabelComparator;

import org.jfree.data.category.DefaultCategoryDataset;

public class SpiderWebDataset extends DefaultCategoryDataset {

    private static final long serialVersionUID  = -3947487968831632716L;
    private final TabulateData tabulateData;
    private TabulateCategory referenceCategory;
    private TabulateVariable seriesVariable;
    private List<SpiderWebPoint> referencePoints;
    private List<List<SpiderWebPoint>> profilePointSeries = new LinkedList<List<SpiderWebPoint>>();
    /**
     * Points are keyed by the joined series and axis codes, so a later point with the same pair
     * replaces the earlier one.
     */
    private Hashtable<String, SpiderWebPoint> pointHash = new Hashtable<String, SpiderWebPoint>();
    private Comparables seriesComparables;
    private Comparables axisComparables;

    public SpiderWebDataset (TabulateData tabulateData, TabulateCategory referenceCategory) {
        super();
        this.tabulateData = tabulateData;
        this.referenceCategory = referenceCategory;
        this.seriesVariable = referenceCategory.getVariable();
        this.seriesComparables = new Comparables();
        this.axisComparables = new Comparables();
        prepareData();
    }

    private void prepareData() {
        Matrix m = tabulateData.getTable();
        Category[] seriesCategories = seriesVariable.getCategories();
        // Axis categories come from the first measure-dimension variable. The table must contain
        // one, because getMeasureVariable returns null otherwise.
        Category[] axisCategories = getMeasureVariable().getCategories();

        // Make sure the reference category will be in the seriesCategories
        boolean addReferenceCategory = true;
        for (Category cat : seriesCategories) {
            if (cat.getCode().equals(referenceCategory.getCode())) {
                addReferenceCategory = false;
                break;
            }
        }
        if (addReferenceCategory) {
            // The reference code is placed first, ahead of the existing codes, all joined by
            // commas.
            StringBuilder codes = new StringBuilder();
            codes.append(referenceCategory.getCode());
            for (Category cat : seriesCategories) {
                codes.append(",");
                codes.append(cat.getCode());
            }
            seriesVariable.setCategories(codes.toString());
            seriesCategories = seriesVariable.getCategories();
            // The table now has one more series category, so its cells are flagged for sorting
            // before getCells is read below.
            m.setCellsNeedsSorting(true);
        }

        // Reorder the cells so that each series' cells follow one another
        List<TabulateCell> tmpCells = m.getCells();
        List<TabulateCell> cells = new ArrayList<TabulateCell>(tmpCells.size());
        // The first variable of the table varies slowest: an unfolded view keeps the series
        // variable first, a cube's chart view puts the measure dimension first.
        boolean seriesFirst = m.getVariable(0).getCode().equals(seriesVariable.getCode());
        // Example with 3 series and 4 axes: series 1, axis 2 comes from index 6 when the series
        // variable is first and from index 7 otherwise. The table needs at least seriesCount ×
        // axisCount cells.
        for (int i=0;i<seriesCategories.length;i++) {
            for (int j=0;j<axisCategories.length;j++) {
                // Series first: index i*axisCount + j. Otherwise the series vary fastest, at
                // index i + j*seriesCount. The new list groups all axes of one series together.
                cells.add(tmpCells.get(seriesFirst ? i*axisCategories.length+j : i+j*seriesCategories.length));
            }
        }
        // The iterator yields cells in the same series-then-axis order as the loops below, so each
        // next() matches the current series and axis categories.
        Iterator<TabulateCell> cellItr = cells.iterator();
        for(Category seriesCategory:seriesCategories) {
            List<SpiderWebPoint> pointSeries = new LinkedList<SpiderWebPoint>();
            CategoryCodeLabelComparator seriesCodeLabel = seriesComparables.get(seriesCategory.getLabel(), seriesCategory.getCode());
            for (Category axisCategory:axisCategories) {
                TabulateCell cell = cellItr.next();
                Double number;
                try {
                    number = cell.getCurrentValue();
                } catch (EmptyCellException e) {
                    // An empty cell becomes a null value, and such a point gets no normalized
                    // value later.
                    number = null;
                }
                CategoryCodeLabelComparator axisCodeLabel = axisComparables.get(axisCategory.getLabel(), axisCategory.getCode());
                SpiderWebPoint point = new SpiderWebPoint(number, seriesCodeLabel, axisCodeLabel);
                pointSeries.add(point);
                addPointToHash(point);
            }
            // The reference series is kept apart as the baseline, and every other series becomes a
            // profile.
            if (seriesCategory.getCode().equals(referenceCategory.getCode())) {
                this.referencePoints = pointSeries;
            } else {
                this.profilePointSeries.add(pointSeries);
            }
        }
        normalizeSeries();
    }

    private void normalizeSeries() {
        // Profile and reference lists were built over the same axis categories in the same order,
        // so index i refers to the same axis in both.
        for(List<SpiderWebPoint> profilePointSeriesN:profilePointSeries) {
            for (int i=0; i<profilePointSeriesN.size(); i++)
            {
                SpiderWebPoint referencePoint = referencePoints.get(i);
                SpiderWebPoint profilePoint = profilePointSeriesN.get(i);
                Double referencePointCellValue = referencePoint.getCellvalue();
                // The reference point is set to 100 only once, but it is added to the chart again
                // for every profile series.
                if (referencePointCellValue != null && referencePoint.getNormalizedValue() == null) {
                    referencePoint.setNormalizedValue(100.0);
                }
                addPointToChart(referencePoint);
                Double profileCellValue = profilePoint.getCellvalue();
                // Example: a reference value of 50 and a profile value of 75 give 150.0. A profile
                // point is charted only when both values are present.
                if (profileCellValue != null && referencePointCellValue != null) {
                    if (referencePointCellValue != null) {
                        Double profileNormalizedValue = (profileCellValue/referencePointCellValue)*100.0;
                        profilePoint.setNormalizedValue(profileNormalizedValue);
                    }
                    addPointToChart(profilePoint);
                }
            }
        }
        // With no profile series the loop above never runs, so the reference points are charted
        // here on their own, each at 100 or null.
        if (profilePointSeries.size() == 0) {
            for (SpiderWebPoint referencePoint: referencePoints) {
                Double referencePointCellValue = referencePoint.getCellvalue();
                if (referencePointCellValue != null && referencePoint.getNormalizedValue() == null) {
                    referencePoint.setNormalizedValue(100.0);
                }
                addPointToChart(referencePoint);
            }
        }

    }

    private void addPointToChart(SpiderWebPoint point) {
        // The series becomes the row key and the axis the column key, each built from the point's
        // label and code.
        addValue(point.getNormalizedValue(), seriesComparables.get(point.getSeriesLabel(), point.getSeriesCode()), axisComparables.get(point.getAxisLabel(), point.getAxisCode()));
    }

    private void addPointToHash(SpiderWebPoint point) {
        String key = obtainKey(point.getSeriesCode(), point.getAxisCode());
        pointHash.put(key, point);
    }

    private String obtainKey(String seriesCategoryCode, String axisCategoryCode) {
        String[] codes = new String[] {seriesCategoryCode, axisCategoryCode};
        return Matrix.arrayToString(codes);
    }

    /**
     * Returns null when no point was stored for that pair of codes.
     */
    public SpiderWebPoint getPoint(String seriesCategoryCode, String axisCategoryCode) {
        String key = obtainKey(seriesCategoryCode, axisCategoryCode);
        return pointHash.get(key);
    }

    /**
     * Returns the first measure-dimension variable among all the table's variables, or null if
     * there is none.
     */
    private Variable getMeasureVariable() {
        TabulateVariable[] allVariables = tabulateData.getTable().getAllVariables();
        for (TabulateVariable variable : allVariables) {
            if (variable instanceof MeasureDimensionVariable) {
                return variable;
            }
        }
        return null;
    }

}
