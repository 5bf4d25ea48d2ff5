package telnebex.client.chart.dataset;

import java.util.List;

import telnebex.client.app.explorer.data.FreqPolygonCell;
import telnebex.client.app.explorer.data.FrequencyPolygonData;

import org.jfree.data.xy.AbstractIntervalXYDataset;
import org.jfree.data.xy.IntervalXYDataset;

/**
 * A single series in which each cell is one bar. The bar spans min to max on x and 0 to density on
 * y.
 */
public class FrequencyPolygonDataset 
extends AbstractIntervalXYDataset 
implements IntervalXYDataset
{
  
  private FrequencyPolygonData data;
  private List cells;
  
  
  public FrequencyPolygonDataset(FrequencyPolygonData frequencyPolygonDataset) {
    this.data = frequencyPolygonDataset;  
    // The cell list is read once, at construction.
    cells = data.getNormalPolygonCells();
  }

  /**
   * Returns the starting X value for the specified item in the specified
   * series.
   *
   * @param series  the series index (zero-based).
   * @param item  the item index (zero-based).
   *
   * @return The starting X value.
   */
  public Number getStartX(int series, int item) {
    // Only series 0 exists.
    assert series == 0;
    return getFrequencyPolygonCell(item).getMin();
  }


  /** 
   * The ending X value for the specified bar.
   */  
  public Number getEndX(int series, int item) {
    assert series == 0;
    return getFrequencyPolygonCell(item).getMax();
  }


  /** 
   * The start Y value for the specified bar.
   * We want the bars to start from 0 
   */  
  public Number getStartY(int series, int item) {
    assert series == 0;
    // Every bar starts at 0.
    return new Double(0);
  }
    

  /** 
   * The end Y value for the specified bar.
   */  
  public Number getEndY(int series, int item) {
    assert series == 0;
    return getFrequencyPolygonCell(item).getDensity();
  }

  /**
   * Returns the number of series in the dataset.
   *
   * @return the series count.
   */
  public int getSeriesCount() {
    return 1;
  }

  /**
   * Returns the key of the specified series.
   */
  public Comparable getSeriesKey(int series) {
    return data.getVarLabel();
  }         

  /**
   * Returns the name of the specified series.
   */
  public String getSeriesName(int series) {
    return data.getVarLabel();
  }         
  
  public FreqPolygonCell getFrequencyPolygonCell(int index) {
    // The index must be within the number of cells.
    return (FreqPolygonCell)cells.get(index);    
  }
  

  public int getItemCount(int series) {
    return cells.size();
  }


  public Number getX(int series, int item) {
    // A point's x value is the start of its bar.
    return getStartX(series, item);
  }


  public Number getY(int series, int item) {
    // A point's y value is the top of its bar, which is the density.
    return getEndY(series, item);
  }

  
}
