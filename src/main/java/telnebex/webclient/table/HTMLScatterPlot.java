/*
 * Turns scatter-plot data into an HTML table. The constructor first runs parseAnalysisData and
 * then makeTable, because the table reads the names and the correlation matrix that the parse
 * fills. The parse builds display names, feeds every point with its weight into one Corr
 * accumulator per entry of the scatter-matrix data, and fills a square string matrix with "-" on
 * the diagonal and mirrored values off it. The table then shows a message for one variable,
 * regression statistics for two, or the full correlation matrix for three or more.
 */
package telnebex.webclient.table;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import telnebex.client.app.explorer.data.Corr;
import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.client.app.explorer.data.ScatterPlotData;
import telnebex.client.app.explorer.data.ScatterPoint;
import telnebex.util.i18n;
import telnebex.webclient.utils.HTMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
         HTMLTable version of the scatterplot displays
    */
    
public class HTMLScatterPlot extends HTMLGenerator
{ 
    private Log log = LogFactory.getLog(getClass());
    
    ScatterPlotData data;
    int variable_count;
    String[] var_names;
    Corr[] corrs;
    StringBuffer s = new StringBuffer();
    String[][] corr_table;
    
    // Constructors
    public HTMLScatterPlot(TelnebexData d, String[] v)
    {
        // The cast requires d to be a ScatterPlotData, otherwise a ClassCastException is thrown.
        data = (ScatterPlotData)d;
        vars = v;
        parseAnalysisData();
        makeTable();
    }
    
     /**
         Parses the data
    */   

    public void parseAnalysisData()
    {
        variable_count = data.getVariableCount();
        
        log.debug("ScatterPlot Variable Count : "+variable_count);
        
        var_names = new String[variable_count];
        
        for (int i=0;i<variable_count;i++)
        {
            // The vars array must have at least variable_count entries; each name joins the short
            // name from vars with the name held by the data.
            var_names[i] = vars[i] + ": " + data.getVariableName(i);
        }
        
        double x = 0.0;
        double y = 0.0;
        double w = 0.0;

        TreeSet tree = data.getPoints(null);
        
        ScatterPlotData.ScatterMatrixData[] smds = data.getScatterMatrixData();
        
        // Creates one accumulator per scatter-matrix entry. Each point then updates every
        // accumulator with its values on that entry's two variables and with its weight.
        corrs = new Corr[smds.length];
        
        for (int i=0;i<corrs.length;i++)
            corrs[i] = new Corr();
        
        Iterator iterator = tree.iterator();
        
        while (iterator.hasNext())
        {
            ScatterPoint point = (ScatterPoint)iterator.next();
            
            for (int i=0;i<corrs.length;i++)
            {
                x = point.getPoint(smds[i].getVar1());
                y = point.getPoint(smds[i].getVar2());
                w = point.getWeight();
                corrs[i].Update(x,y,w);
            }
        }
        
        int index = 0;
        // Fills the upper triangle row by row, taking accumulators in order. With three variables,
        // index 0 goes to [0][1], 1 to [0][2] and 2 to [1][2]. Lower cells stay null until the
        // next loop.
        corr_table = new String[variable_count][];
        
        for (int i=0;i<variable_count;i++)
        {
            corr_table[i] = new String[variable_count];

            for (int j=0;j<variable_count;j++)
            {
                if (i==j)
                    corr_table[i][j] = "-";
                else if (j>i)
                {
                    corr_table[i][j] = "" + round(corrs[index].corr());
                    index++;
                }
            }
        }
        
        // Fills the lower triangle column by column, in the same order as the upper pass. For
        // three variables, [1][0]=0, [2][0]=1 and [2][1]=2, which mirrors the upper cells so the
        // matrix is symmetric.
        index = 0;
        
        for (int i=0;i<variable_count-1;i++)
        {
            for (int j=1+i;j<variable_count;j++)
            {
                corr_table[j][i] = "" + round(corrs[index].corr());
                index++;
            }
        }    
        
    }

     /**
         Creates the HTML table for the scatter plot
    */   

    public void makeTable()
    {
      
            t = new HTMLTable();
            t.setVariableNames(var_names);
            t.setFont("<font face=\"Verdana, Helvetica, Arial\" size=\"2\">");

            // The English locale fixes the separators, and the pattern gives two decimals with
            // grouping; for example 1234.5 becomes "1,234.50".
            DecimalFormat form = HTMLUtils.getDecimalFormat(Locale.ENGLISH,"#,##0.00");
            
            if(variable_count==1) {

                t.setCellWidth("300");

                t.newRow();
                    t.label("Info",true);
                    t.endRow();
                    t.newRow();
                    t.cell("You have to pick at least to variables");
                    t.endRow();

            } else if (variable_count==2)
            {
                t.setCellWidth("80");
                t.setWidth("160");
                
                t.newRow();
                    t.labelScat2(i18n.getString("table_36"),false);
                    t.cell("" + form.format(data.getIntercept()));
                    t.endRow();

                    t.newRow();
                    t.labelScat2(i18n.getString("table_71"),false);
                    t.cell("" + form.format(data.getSlope()));
                    t.endRow();

                    t.newRow();
                    t.labelScat2(i18n.getString("table_24"),false);
                    t.cell("" + form.format(data.getCorr()));
                    t.endRow();

                    t.newRow();
                    t.labelScat2(i18n.getString("table_76"),false);
                    t.cell("" + form.format(data.getCorr_t()));
                    t.endRow();

                    t.newRow();
                    t.labelScat2(i18n.getString("table_89"),false);
                    t.cell(form.format(0.0));
                    t.endRow();

            }
            
            if (variable_count>2)
            {
            
                t.setCellWidth("80");
                // Each column is 80 wide, so four variables give a width of "320".
                t.setWidth("" + (80*variable_count));
            
                t.newRow();
                // Leaves an empty header cell in the corner above the row labels.
                t.skipTop();
                
                    for (int i=0;i<variable_count;i++)
                    {
                         // The label overload that takes an axis gives each header the next id:
                         // l0, l1 and so on. The row's sideLabel then takes the following id,
                         // which cellFreq cites through counter-1.
                         t.label(vars[i],true,"column");
                    }
                    
                t.endRow();
                
                int index = 0;
                
                    for (int i=0;i<variable_count;i++)
                    {
                        t.newRow();
                        t.sideLabel(vars[i],"row");
                         
                        for (int j=0;j<variable_count;j++)
                        {

                            String string = corr_table[i][j];
                            
                            // The diagonal "-" is passed through as it is; the other cells are
                            // parsed back to numbers and reformatted with the two-decimal pattern.
                            if (!string.trim().equals("-"))
                                t.cellFreq(form.format(Double.parseDouble(corr_table[i][j])));
                            else
                                t.cellFreq(corr_table[i][j]);
                        }
                        t.endRow();
                    }
            }
    }
}
