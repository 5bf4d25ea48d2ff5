/*
 * A JFreeChart Month whose toString returns a label given by the caller instead of the month's
 * usual text.
 */
package telnebex.client.chart.dataset;

import org.jfree.data.time.Month;

public class FakeMonth
extends Month
{
    private final String label;

    public FakeMonth(int month, int year, String label) {
        super(month, year);
        this.label = label;
    }

    public String toString() {
        return label;
    }

}
