package telnebex.client.app.explorer.data;

/**
 * A MeasureStatistic without values. Cells holding this statistic for
 * the selected measure are treated as empty.
 */
public class ZeroMeasureStatistic extends MeasureStatistic {
    public ZeroMeasureStatistic(String name, int additivity) {
        // Built with no values.
        super(name, null, additivity);
    }

    public Object clone() {
        // A fresh instance carrying over only the name and additivity.
        return new ZeroMeasureStatistic(getName(), getAdditivity());
    }
}
