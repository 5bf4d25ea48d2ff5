package org.jfree.chart.plot;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import telnebex.client.chart.CategoryCodeLabelComparator;
import telnebex.client.chart.dataset.SpiderWebDataset;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.TelnebexChartEntity;
import org.jfree.ui.RectangleInsets;
import org.jfree.util.TableOrder;

/**
 * A SpiderWebPlot that draws tick rulers with value labels on the axes,
 * percentage labels at the points and image map entities for the
 * axis labels.
 */
public class TelnebexSpiderWebPlot extends SpiderWebPlot {
    
	/**
	 * These settings are read from WebProperties once for each plot instance, at construction.
	 */
	private int NUMOFTICKS = telnebex.webclient.common.WebProperties.getInstance(false).getSpiderWebNumberOfTicks();
    private double AXIS_OFFSET = telnebex.webclient.common.WebProperties.getInstance(false).getSpiderWebAxisOffset();
    private String AXIS_LABEL_POSTFIX = telnebex.webclient.common.WebProperties.getInstance(false).getSpiderWebAxisPostfix();
    private String DECIMAL_FORMAT = telnebex.webclient.common.WebProperties.getInstance(false).getSpiderWebDecimalFormat();    
    
	/**
	 * The ticks to show in the background 
	 */
	private int ticks = NUMOFTICKS;
	private static final int DEFAULT_TICKS = 5;

	private NumberFormat format = NumberFormat.getInstance();

	private static final double PERPENDICULAR  = 90;

	private static final double TICK_SCALE = 0.015;

	/**
	 * The gap from the label on each axis to the line
	 */
	private int valueLabelGap = 10;
	
	/**
	 * The default value label gap
	 */
	private static final int DEFAULT_GAP = 10; 
	
	 /**
	 * The threshold used to position value labels when the are close to 
	 * and axis.
	 */
	private static final double THRESHOLD = 15;

	/**
	 * Set in draw from the rendering info of each draw; while null, no image map entities are
	 * added.
	 */
	EntityCollection entities = null;
	
	/**
	 * The map that contains the ID's of the labels
	 * 
	 */
	private final Map<String, String> labelIdMap;
	
	private final List<String> idList;

	ResourceBundle translation;
	
	/**
	 * Incremented once per drawLabel call and reset at the start of each draw, so it indexes
	 * idList in label drawing order.
	 */
	private int measureNo = 0;
	
	/**
	 * Makes an instance of a SpiderWebPlot without outline and insets.
	 * 
	 * @param dataset the dataset (<code>null</code> permitted).
	 */
	public TelnebexSpiderWebPlot(SpiderWebDataset dataset, Map<String, String> labelIdMap) {
		super(dataset);
		
		this.labelIdMap = labelIdMap;
		// idList stays null with this constructor, so drawLabel adds no label entities.
		idList = null;
		setOutlineStroke(null);
		setInsets(new RectangleInsets(0, 0, 0, 0));
		translation = Parameters.get().getTranslation();
	}
	
	
	/**
	 * Makes an instance of a SpiderWebPlot without outline and insets.
	 * 
	 * @param dataset the dataset (<code>null</code> permitted).
	 */
	public TelnebexSpiderWebPlot(SpiderWebDataset dataset, List<String> idList) {
		super(dataset);
		labelIdMap = null;
		this.idList = idList;
		setOutlineStroke(null);
		setInsets(new RectangleInsets(0, 0, 0, 0));
		translation= Parameters.get().getTranslation();
	}

	 /**
	   * Draws the label for one of the axes.
	   * @param g2 the graphics device.
	   * @param plotArea the area inside the axes.
	   * @param value the value of the label (ignored).
	   * @param cat the category (zero-based index).
	   * @param startAngle the starting angle.
	   * @param extent the extent of the arc.
	   */
		protected void drawLabel(Graphics2D g2, Rectangle2D plotArea, double value, int cat, double startAngle, double extent) {

		  FontRenderContext frc = g2.getFontRenderContext();
		  String tooltipLabel = null;
		    String label = null;
		    
		    // With BY_ROW extraction the categories are the dataset columns, so the column label
		    // names the axis.
		    if(getDataExtractOrder()== TableOrder.BY_ROW) {
		     label = getLabelGenerator().generateColumnLabel(getDataset(), cat);
		    }
		    
		    else {
		    	label = getLabelGenerator().generateRowLabel(getDataset(), cat);
		    }

		    int axisLabelLength = WebProperties.getInstance(false).getSpiderAxisLabelLength();
		    // A length of -1 turns shortening off; any other value ellipsizes the drawn label.
		    if (axisLabelLength!=-1) {
		    	tooltipLabel = label;
		    	label = HTMLUtils.ellipsisize(label, axisLabelLength, false);
		    }
		    
		    Rectangle2D labelBounds = getLabelFont().getStringBounds(label, frc);
		    LineMetrics lm = getLabelFont().getLineMetrics(label, frc);
		    double ascent = lm.getAscent();
		    Point2D labelLocation = calculateLabelLocation(labelBounds, ascent, plotArea, startAngle);

		    // Make sure the labels are not transparent
		    Composite saveComposite = g2.getComposite();
		    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
		    
		    g2.setPaint(getLabelPaint());
		    g2.setFont(getLabelFont());
		    g2.drawString(label, (float)labelLocation.getX(), (float)labelLocation.getY());
		    
		    g2.setComposite(saveComposite);

		    // Add the ID of the label to the image map
		    if(entities!=null && idList!=null){
		    	// drawString positions text by its baseline, so the rectangle's top is the
		    	// baseline y minus the text height.
		    	labelBounds.setRect(labelLocation.getX(), labelLocation.getY() - labelBounds.getHeight(), labelBounds.getWidth(), labelBounds.getHeight());
			    // The id and class attributes both use the idList entry at measureNo, which must
			    // line up with the order in which the labels are drawn.
			    TelnebexChartEntity entity = new TelnebexChartEntity(labelBounds, null, " id=\"" + idList.get(measureNo) + "\"" + " class=\"" + idList.get(measureNo) + "\"");
			    entities.add(entity);
		    }
		    
		    drawItemLabel(g2, plotArea, value, cat, startAngle, extent);
		    measureNo++;
		  }
		
		  /**
		   * Draw value labels at ticks on each axes.
		   * 
		   * @param g2 Graphics2D
		   * @param plotArea Rectangle2D
		   * @param value double
		   * @param cat int
		   * @param startAngle double
		   * @param extent double
		   */
		  private void drawItemLabel(Graphics2D g2, Rectangle2D plotArea, double value, int cat,
		                               double startAngle, double extent) {
		    FontRenderContext frc = g2.getFontRenderContext();
		    double[] transformed = new double[2];
		    double[] transformer = new double[2];
		    /* Place the first on the axis line */
		    Arc2D arc1 = new Arc2D.Double(plotArea, startAngle, 0.0, Arc2D.OPEN);
		    
		    // Tick i sits at fraction i/ticks of the radius; with 5 ticks that is 0.2, 0.4 … 1.0.
		    // With zero or fewer ticks no rulers are drawn.
		    for (int i = 1; i <= ticks; i++){
		    	
		        /**
			     * Draw the ruler
			     */
			    
			    Point2D point1 = arc1.getEndPoint();

			    double deltaX = plotArea.getCenterX();
			    double deltaY = plotArea.getCenterY();

			    double labelX = point1.getX() - deltaX;
			    double labelY = point1.getY() - deltaY;

			    /* Make XY scaled so a value of 50 is "Gasholder Height/2" and it is centred*/
			    double scale = (double)i/ticks;
			    AffineTransform tx = AffineTransform.getScaleInstance(scale, scale);
			    
			    /*Make a even more scaled version of the Original point so the arrow is always slightly longer than the stem*/
			    AffineTransform pointTrans = AffineTransform.getScaleInstance(scale + TICK_SCALE, scale + TICK_SCALE);

			    transformer[0] = labelX;
			    transformer[1] = labelY;

			    pointTrans.transform(transformer, 0, transformed, 0, 1);

			    /*Make relative to centre*/
			    double pointX = transformed[0] + deltaX;
			    double pointY= transformed[1] + deltaY;
			    
			    /* Transform the original point scaled */
			    tx.transform(transformer, 0, transformed, 0, 1);

			    /* Make XY relative to the position on the active axis*/
			    labelX = transformed[0] + deltaX;
			    labelY = transformed[1] + deltaY;
			      
				/* The matrix needs to include the new coordinates*/
			    double rotated = PERPENDICULAR;

			    /* Set rotation matrix so the resulting x,y are be caluclated by the Affine transform*/
			    AffineTransform rotateTrans = AffineTransform.getRotateInstance(Math.toRadians(rotated),labelX, labelY );

			    transformer[0] = pointX;
			    transformer[1] = pointY;
			   
			    rotateTrans.transform(transformer, 0, transformed, 0, 1);

			    /* New corrdinate of the original offest point perpendicular*/
			    double x1 = transformed[0];
			    double y1 = transformed[1];
			    
			    /* Calculate the point in the other direction*/
			    rotated  =  (-1 * PERPENDICULAR);
			    rotateTrans = AffineTransform.getRotateInstance(Math.toRadians(rotated), labelX, labelY);
			    rotateTrans.transform(transformer, 0, transformed, 0, 1);
			    
			    Composite saveComposite = g2.getComposite();
		        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
			    g2.draw(new Line2D.Double(transformed[0], transformed[1], x1, y1));
		        
		        if (displayAxsisLabels()) {
		        	// Add the Value
		        	if (startAngle == getStartAngle()) {
		        		// For example, tick 2 of 5 with a max value of 100 and an offset of 0
		        		// gives "40" plus the postfix.
		        		String label = format.format(((double)i/ticks)*((double) getMaxValue()) + AXIS_OFFSET) + AXIS_LABEL_POSTFIX;
			            Rectangle2D labelBounds = getLabelFont().getStringBounds(label, frc);
			            LineMetrics lm = getLabelFont().getLineMetrics(label, frc);
			            double ascent = lm.getAscent();
			        	/* Do not place the label too close to the axes!!*/
			
			        	if (Math.abs(labelX - plotArea.getCenterX())<THRESHOLD) {
					            labelX = labelX + valueLabelGap;
					            labelY = labelY + ascent / 2;
			        	} else if (Math.abs(labelY - plotArea.getCenterY())<THRESHOLD) {
			        		labelY = labelY + valueLabelGap;
			        		// labelX is OK as is.			        		
			            } else if (labelX >= plotArea.getCenterX()) {
			            	if (labelY < plotArea.getCenterY()) {
			            		labelX = labelX + valueLabelGap;
			            		labelY = labelY + valueLabelGap;
			            	} else {
			            		labelX = labelX - valueLabelGap;
			            		labelY = labelY + valueLabelGap;
			            	}
			        	} else {
			        		
				            if (labelY > plotArea.getCenterY()) {
				            	labelX = labelX - valueLabelGap;
				            	labelY = labelY - valueLabelGap;
				            } else {
				            	labelX = labelX + valueLabelGap;
				            	labelY = labelY - valueLabelGap;			            	
				            }
			        	}
			        	
			        	g2.setPaint(getLabelPaint());
			        	g2.setFont(getLabelFont());
			        	g2.drawString(label, (float) labelX, (float) labelY);
			        	
		        	
		        	}
		        }
		        // The composite is restored on every iteration, whether or not a label was drawn.
		        g2.setComposite(saveComposite);
		    }
		  }

		  public void setTicks(int ticks) {
				this.ticks = ticks;
		  }
		
		  public void  setFormat(NumberFormat format){
		    this.format = format;
		  }

	  protected void drawRadarPoly(Graphics2D g2, Rectangle2D plotArea, Point2D centre, PlotRenderingInfo info,
	                                 int series, int catCount, double headH, double headW) {
	    // Only lines are drawn; the parent's filled polygon is replaced.
	    drawRadarLines(g2, plotArea, centre, info, series, catCount, headH, headW);
	  }  
	
	  /**
	   * Draw offsetted Label at point, extended from the centre. The label shows the
	   * normalized value of the point as a percentage.
	   *
	   * @param g2 Graphics2D
	   * @param point Point2D
	   * @param angle double
	   * @param series the series
	   * @param cat the category
	   * @param ign String (not used)
	   */
	  protected void drawPointLabel(Graphics2D g2, Point2D point, double angle, int series, int cat, String ign) {
		    int posoffset = 10;
		    int negoffset = -20;
		    
		    int offset = posoffset; // this is used to offset the lables from the points. goes both ways.
		    DecimalFormat format = new DecimalFormat(DECIMAL_FORMAT);
		    
		    String label;
		    if(ign == null) ign = ""; // not used for anything
		    
		    double val = getPlotValue(series,cat).doubleValue();
		    double otherval = 0.0;
		    
		    try {
		        
		    	// The label is compared with the previous series at the same category. If that
		    	// lookup is out of range, otherval stays 0.
		    	if(series > 0 ) {
		    		Number ov = getPlotValue(series-1, cat);
		    		if (ov != null) {
		    			otherval = ov.doubleValue(); 
		    		}
		    	} 
		    	
		    } catch (IndexOutOfBoundsException e) {
		    	
		    }
		    
		    CategoryCodeLabelComparator rowKey = (CategoryCodeLabelComparator) getDataset().getRowKey(series);
		    CategoryCodeLabelComparator colKey = (CategoryCodeLabelComparator) getDataset().getColumnKey(cat);
		    
		    // The label shows the normalized value minus 100; e.g. 112.5 is shown as 12.5% before
		    // the decimal format is applied.
		    Number number = ((SpiderWebDataset)getDataset()).getPoint(rowKey.getCode(), colKey.getCode()).getNormalizedValue()-100;
		    label = format.format(number) + "%";
		    
		    // When enabled, a point lower than the previous series gets its label offset inward
		    // (-20) instead of outward (10).
		    if(WebProperties.getInstance(false).getDrawAlternateSpiderValues() && val < otherval) {
		    	offset = negoffset;
		    }
		    
		    FontRenderContext frc = g2.getFontRenderContext();
		    
		    double labelHeight = getLabelFont().getLineMetrics(label, frc).getAscent()/2 ;
		    double labelWidth = getLabelFont().getStringBounds(label, frc).getWidth();
		    
			double Xoffset = Math.cos(Math.toRadians(angle)) * offset ;
			// Screen y grows downward, so the sine is negated.
			double Yoffset = - Math.sin(Math.toRadians(angle)) * offset; // remember to flip dir
			
		    // At 0° and -180° the label is centred vertically on the point; below the centre it is
		    // pushed down by a full ascent.
		    if(angle ==0 || angle == -180) Yoffset += labelHeight;

		    if(angle < 0 && angle > -180) Yoffset += 2 * labelHeight;
		    
		    if(angle==-180) Xoffset -= labelWidth;
		    
		    if(!(angle==0 || angle == -180) ) Xoffset -= labelWidth/2;
		    
		    if(val < otherval) {
		    	if(angle==0){
		    		Xoffset -= labelWidth;
		    	}
		    	
		    	if(angle==-180){
		    		Xoffset += labelWidth;
		    	}
		    }
		    
		    float x = (float) (point.getX() + Xoffset);
		    float y = (float) (point.getY() + Yoffset);
		    
		    g2.drawString(label, x, y);
		  }
	  
	  protected void drawRadarLines (Graphics2D g2, Rectangle2D plotArea, Point2D centre, PlotRenderingInfo info,
              int series, int catCount, double headH, double headW) {

		  Point2D first = null;
		  Point2D previous = null;
		  List<Line2D> radarLines = new LinkedList<Line2D>();
		  
		  for (int cat = 0; cat < catCount; cat++) {
			  
			  Number dataValue = getPlotValue(series, cat);
			  // NEGATIVE_INFINITY marks a missing value; it also breaks the outline, because
			  // previous is reset to null.
			  double value = Double.NEGATIVE_INFINITY;
			  if (dataValue != null) {
					value = dataValue.doubleValue();
			  }
			  // For example, with 4 categories, a start of 90 and a clockwise factor of -1, the
			  // angles are 90, 0, -90 and -180.
			  double angle = getStartAngle() + (getDirection().getFactor() 
		      * cat * 360.0 / catCount);
			  Paint paint = getSeriesPaint(series);
			  Paint outlinePaint = getSeriesOutlinePaint(series);
			  Stroke outlineStroke = getSeriesOutlineStroke(series);
			  g2.setPaint(paint);
			  g2.setStroke(outlineStroke);

			  g2.setPaint(outlinePaint);

			  if (value != Double.NEGATIVE_INFINITY) {
			      Point2D point = getWebPoint(plotArea, angle, value / getMaxValue());
			      if (cat == 0) {
			    	  first = point;
			      }
			      if (previous != null) {
			    	  Line2D radarLine = new Line2D.Double(previous, point);
			    	  radarLines.add(radarLine);
			      }
			       double newHeadW = headW / 2;
			       double newHeadH = newHeadW;
			               
				  double minX = point.getX() - newHeadW / 2.0;
				  double minY = point.getY() - newHeadH / 2.0;
				
				  Ellipse2D head = new Ellipse2D.Double(minX, minY, 
				                                        newHeadW, newHeadH);
				  // Series 0 is the reference line: it gets no markers, labels or entities and
				  // instead draws the web's axis lines.
				  if (series != 0){//exlude middle line
					  g2.fill(head);
					  g2.draw(head);
				  }
				            //draw a label if necessary
				  if (displayPointLabels() &&  series != 0) { 
				    drawPointLabel(g2, point, angle, series, cat, "");
				  }
				  // add an entity for the item...
				  if ((entities != null) ) {
				    String tip = null;
				    if (getToolTipGenerator() != null) {
				      tip = getToolTipGenerator().generateToolTip(getDataset(), series, cat);
				    }
				    String url = null;
				    if (getURLGenerator() != null) {
				      url = getURLGenerator().generateURL(getDataset(), series, cat);
				    }
				    if(series != 0){
					    CategoryItemEntity entity = new CategoryItemEntity(head, tip, url, getDataset(), series, getDataset().getColumnKey(cat), cat);
					    entities.add(entity);
				    }
				  }
				  previous = point;
			  }
			  else {
			      previous = null;
			  }
			  
			  if (series == 0){
			    //draw spider web
			    Point2D endPoint = getWebPoint(plotArea, angle, 1);
			    Line2D line = new Line2D.Double(centre, endPoint);
			    g2.draw(line);
			  }
	}
		  // The outline is closed only when both the first and the last category have values.
		  if (first != null && previous != null) {
			  Line2D lastLine = new Line2D.Double(previous, first);
			  radarLines.add(lastLine);
		  }
		  Paint paint = getSeriesPaint(series);
		  g2.setPaint(paint);
		  
		  for (Line2D radarLine : radarLines) {
			  g2.draw(radarLine);
		  }		  
	  }
	  
	  private boolean displayPointLabels() {

		  if (Parameters.get().getSpiderPointLabelsEnabled() == false) {
			  return false;
		  } else {
			  return true;
		  }
		  
	  }

	  private boolean displayAxsisLabels() {
		  return true;
	  }

	  @Override
	  public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor,
	                   PlotState parentState, PlotRenderingInfo info) {

		  // The entity collection is taken from the info of each draw.
		  this.entities = (info != null) ? info.getOwner().getEntityCollection() : null;
		  measureNo = 0;
		  super.draw(g2, area, anchor, parentState, info);
	  }
}
