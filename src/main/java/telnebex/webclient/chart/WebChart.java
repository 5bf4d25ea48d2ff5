package telnebex.webclient.chart;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.TelnebexData;

import org.apache.log4j.Category;

/**
 * Backend class for producing charts in Telnebex WebView.
 */
public class WebChart extends CommonChart {

    String type;
    String sessionId;
    String counter;
    String path;
    boolean timeline;
    Category log = Category.getInstance(this.getClass().getName());

    public double min;
    public double max;
    private boolean scalingError = false;

    private String name;

    /**
     * Constructor for the chart class. Stores the chart settings and parses the scaling values.
     */
    public WebChart(TelnebexData data, String type, String sessionId, String counter, String path,
                    boolean timeline, String _min, String _max, HttpServletRequest request) {

        super(data, request);

        this.type = type;
        this.sessionId = sessionId;
        this.counter = counter;
        this.path = path;
        this.timeline = timeline;
        // If either value fails to parse, a null included, both min and max are reset to 0, even
        // if min had already parsed.
        try {
            min = Double.parseDouble(_min);
            max = Double.parseDouble(_max);
        } catch (Exception e) {
            scalingError = true;
            min = max = 0;
            log.error("Hmm. Nonsense scaling seems to be applied.");
        }
        //indicating that the varname is to be used as code (otherwise all names / labels are set)
        TelnebexData.setUseRomanVarDescriptors(false);
    }

    /**
     * Returns null when scaling parsed, otherwise the translated "scalingerror" message.
     */
    public String getScalingError() {
        if (scalingError == false)
            return null;
        else
            return i18n.getString("scalingerror");
    }

    public String getName() {
        return name;
    }

}
