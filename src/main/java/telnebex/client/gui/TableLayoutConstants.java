package telnebex.client.gui;

/**
 * Constants for the TableLayout
 */
public interface TableLayoutConstants {
    /** Constant for use as an alignment, with values from MIN_ALIGN to MAX_ALIGN */
    public static final int LEFT = 0;
    /** Constant for use as an alignment, with values from MIN_ALIGN to MAX_ALIGN */
    public static final int TOP = 0;
    /** Constant for use as an alignment, with values from MIN_ALIGN to MAX_ALIGN */
    public static final int CENTER = 1;
    /** Constant for use as an alignment, with values from MIN_ALIGN to MAX_ALIGN */
    public static final int FULL = 2;
    /** Constant for use as an alignment, with values from MIN_ALIGN to MAX_ALIGN */
    public static final int BOTTOM = 3;
    /** Constant for use as an alignment, with values from MIN_ALIGN to MAX_ALIGN */
    public static final int RIGHT = 3;
    /** Constant for use as a size, which will either increase, or decrease, to fill. */
    public static final double FILL = -1;
    /** Constant for use as a size, which uses preferred size. */
    public static final double PREFERRED = -2;
    /** Constant for use as a size, which uses minimum size. */
    public static final double MINIMUM = -3;
    /** The smallest alignment value */
    public static final int MIN_ALIGN = 0;
    /** The largest alignment value */
    public static final int MAX_ALIGN = 3;
}
