/*
 * Splits a collection of features into colored legend groups by value, either as equal-width value
 * ranges or as equal-count quantiles. Each constructor stores its inputs and then sets the target
 * colors, which runs compute at once, so the groups are ready after construction. compute buckets
 * non-missing features by distinct value and caps the group count. It measures how evenly values
 * are spread to decide whether quantiles are allowed, then builds the groups with a color ramp
 * interpolated in HSB between the target colors. Features with missing values go into an extra
 * default-colored group placed first.
 */
package telnebex.webclient.velocity.map.wms.groups;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.colorscheme.ColorSchemeUtil;

public class Grouping {

	public static final int EQUAL_INTERVAL = 0;

	public static final int QUANTILE = 1;

	private int maxNumGroups;
    /**
     * Threshold for the spread measure gamma; at or above it, compute forces EQUAL_INTERVAL and
     * clears isQuantilePossible.
     */
    private double spreadLimit = 2.5;
    private boolean isQuantilePossible  = true;

	public static final int DEFAULT_CLASSIFIER = EQUAL_INTERVAL;

	public static final int DEFAULT_GROUPS = 4;
	/**
	 * Read from the web properties when the class loads; used for the missing-value group and the
	 * single fallback group.
	 */
	private static final Color DEFAULT_POLYGON_COLOR = Color.decode(WebProperties.getInstance(false).getByKey("map.defaultPolygonFillColor"));

	private Color[] targetColors;

	/**
	 * minval and maxval start at opposite extremes, so the first non-missing value replaces both.
	 */
	private double minval = Double.MAX_VALUE;

	private double maxval = -Double.MAX_VALUE;

	private int numberOfGroups;

	private final DecimalFormat format;

	private int classifier;
	
	private Collection<Feature> features;

	/**
	 * Replaced on each compute; stays the empty initial list if compute never runs.
	 */
	private List<LegendGroup> groups = new Vector();

	public Grouping(Collection<Feature> features, int classifier, int numberOfGroups, DecimalFormat format) {
		this.features = features;
		this.classifier = classifier;
		this.numberOfGroups = numberOfGroups;
		this.format = format;
		setTargetColorsFromScheme();
	}

	public Grouping(Collection<Feature> features, int classifier, int numberOfGroups, Color[] colors, DecimalFormat format) {
		this.features = features;
		this.classifier = classifier;
		this.numberOfGroups = numberOfGroups;
		this.format = format;
		setTargetColors(colors);
	}

	public void compute() {
		Hashtable<Double, LinkedList<Feature>> valHash = new Hashtable();
		LinkedList<Feature> emptyFeats = new LinkedList();
		boolean missing = false;
		// Buckets features by value and collects missing ones separately. A new bucket is opened
		// only for a non-missing feature, but any feature whose value matches an existing bucket
		// is appended whatever its missing flag.
		for (Feature f : features) {
			double val = f.getValue();

			if (!missing && f.isMissing()) {
				missing = true;
			}

			if (!f.isMissing() && val < minval) minval = val;
			if (!f.isMissing() && val > maxval) maxval = val;

			if (!valHash.containsKey(val)) {
				if (!f.isMissing()) {
					LinkedList<Feature> feats = new LinkedList();
					feats.add(f);
					valHash.put(val, feats);
				}
			} else {
				LinkedList<Feature> feats = valHash.get(val);
				feats.add(f);
			}

			if (f.isMissing()) {
				emptyFeats.add(f);
			}
		}

		// Caps groups at 8 and at the number of distinct values: 5 distinct values with 4
		// requested gives 4, while 3 distinct values with 4 requested gives 3.
		maxNumGroups = 8;

		if (valHash.size() < maxNumGroups) {
			maxNumGroups = valHash.size();
		}
		
		if (numberOfGroups > maxNumGroups) {
			numberOfGroups = maxNumGroups;
		}
		
		// Zero groups results either from a request for zero or from having no non-missing values.
		if (numberOfGroups == 0) {
			maxNumGroups = 0;
		}

        double[] vals = new double[valHash.size()];

        /* Measure the spread of the value distribution as
            gamma = sqrt(sum((p - mean)^2)); a spread at or above
            the limit rules out quantile grouping.
        */
        double sum = 0;
        // mean is 1/k for k distinct values, the share each value would have if all were equally
        // common.
        double mean = ((double) 1)/valHash.size();
        int count = 0;
        Enumeration fe = valHash.keys();

        while (fe.hasMoreElements()) {
            Double val = (Double) fe.nextElement();
            vals[count++] = val.doubleValue();
            double cat_count = valHash.get(val).size();
            // p is this value's share of all features, missing ones included. Example: values
            // 1,1,1,2 give k=2 and mean 0.5, p=0.75 and 0.25, sum 0.125, gamma about 0.354, which
            // is below the limit.
            double p =  cat_count / new Integer(features.size()).doubleValue();
            sum +=  (p-mean) * (p-mean);
        }
        double gamma = Math.sqrt(sum);
        if ( gamma < spreadLimit) {
            isQuantilePossible = true;
        } else {
            isQuantilePossible = false;
            classifier = EQUAL_INTERVAL;
        }

		// Both builders walk vals in ascending order, so the sort must come before them.
		Arrays.sort(vals);

		// Keeps the legend non-empty; this branch attaches no features, not even missing ones.
		if (numberOfGroups == 0) {
			// Make sure we have one default empty group;
			groups = new LinkedList();
			LegendGroup group = new LegendGroup(DEFAULT_POLYGON_COLOR,format);
			groups.add(0, group);
			maxNumGroups = 1;
		} else {
			// The color count equals numberOfGroups, which the builders' asserts expect.
			Color[] colors = makeColorRange(numberOfGroups, targetColors);

			switch (classifier) {

			case EQUAL_INTERVAL:
				groups = makeEqualIntervalGroups(numberOfGroups, vals, valHash, colors);
				break;

			case QUANTILE:
				groups = makeQuantileGroups(numberOfGroups, vals, valHash, colors);
				break;
			}

			// Index 0 puts the missing-value group ahead of every value group.
			if (missing) {
				LegendGroup missingGroup = new LegendGroup(DEFAULT_POLYGON_COLOR, format);
				missingGroup.setFeatures(emptyFeats);
				groups.add(0, missingGroup);
			}
		}
	}

	/**
	 * Cuts [minval, maxval] into size equal-width ranges. Because j carries over between ranges,
	 * each distinct value lands in the first range whose upper bound is at least that value.
	 * Example: min 0, max 100, size 4 gives 0-25, 25-50, 50-75 and 75-100, and a value of 25 goes
	 * into the first range.
	 */
	private List<LegendGroup> makeEqualIntervalGroups(int size, double[] vals, Hashtable valhash,
					Color[] colors) {

		assert colors.length == size;

		LinkedList<LegendGroup> groups = new LinkedList();

		double spread = maxval-minval;
		double catspread = spread/size;

		int j = 0;

		for (int i = 0; i < size; i++) {
			double from = minval + catspread*i;
			// The last upper bound is maxval itself, so rounding in catspread*size cannot leave
			// the largest value out.
			double to = (i == size - 1) ? maxval : (minval + catspread*(i+1));						LegendGroup lg = new LegendGroup(from, to, colors[i], format);
			LinkedList<Feature> allvals = new LinkedList<Feature>();
			for (; j < vals.length && vals[j] <= to; j++) {
				LinkedList valvec = (LinkedList) valhash.get(vals[j]);
				Iterator vit = valvec.listIterator(0);
				while (vit.hasNext()) {
					Feature f = (Feature) vit.next();
					allvals.add(f);
				}
			}
			lg.setFeatures(allvals);
			groups.add(lg);
		}

		return groups;
	}


        /**
         * Uses fixed boundaries at multiples of 10000, with the first replaced by minval and
         * separators[size] by maxval, filled the same way as equal intervals. size must be at most
         * 9 for separators[size] to exist; for size 3 the ranges are min-10000, 10000-20000 and
         * 20000-max.
         */
        private List<LegendGroup> makeHardGroups(int size, double[] vals, Hashtable valhash,
					Color[] colors) {

		assert colors.length == size;
                double [] separators = new double[] {0.0,   10000.0,
                                                     20000.0,  30000.0,
                                                     40000.0,  50000.0,
                                                     60000.0,  70000.0,
                                                     80000.0,  90000.0,};
		LinkedList<LegendGroup> groups = new LinkedList();
                separators[0] = minval;
                separators[size] = maxval;
		int j = 0;

		for (int i = 0; i < size; i++) {
                        double from = separators[i];
                        double to = separators[i+1];
			LegendGroup lg = new LegendGroup(from, to, colors[i], format);
			LinkedList<Feature> allvals = new LinkedList();
			for (; j < vals.length && vals[j] <= to; j++) {
				LinkedList valvec = (LinkedList) valhash.get(vals[j]);
				Iterator vit = valvec.listIterator(0);
				while (vit.hasNext()) {
					Feature f = (Feature) vit.next();
					allvals.add(f);
				}
			}
			lg.setFeatures(allvals);
			groups.add(lg);
		}

		return groups;
	}



	/**
	 * Flattens the features in ascending value order and deals them out: each group gets n/size
	 * features, and the first n%size groups get one extra. Example: 10 features in 4 groups gives
	 * 3, 3, 2, 2. Since compute never asks for more groups than there are distinct values, each
	 * group is non-empty, so getFirst and getLast succeed.
	 */
	private List<LegendGroup> makeQuantileGroups(int size, double[] vals, Hashtable valhash,
					Color[] colors) {

		assert colors.length == size;

		LinkedList<LegendGroup> groups = new LinkedList();

		LinkedList<Feature> allvals = new LinkedList();
		for (double val : vals) {
			LinkedList valvec = (LinkedList) valhash.get(val);
			Iterator vit = valvec.listIterator(0);
			while (vit.hasNext()) {
				Feature f = (Feature) vit.next();
				allvals.add(f);
			}
		}

		int numMembersRest = allvals.size() % size;
		int numMembersBase = (allvals.size() - numMembersRest) / size;

		Iterator ait = allvals.listIterator(0);

		for (int i = 0; i < size; i++) {

			LinkedList<Feature> groupFeats = new LinkedList();
			// add the base number of values
			for (int j = 0; j < numMembersBase; j++) {
				Feature feat = (Feature) ait.next();
				groupFeats.add(feat);
			}

			// add a value to every group until rest is exhausted;
			// first groups get one extra
			if (numMembersRest > 0) {
				Feature feat = (Feature) ait.next();
				groupFeats.add(feat);
				numMembersRest--;
			}

			// choose min,max by first/last feature in group
			double groupmin = (groupFeats.getFirst()).getValue();
		    double groupmax = (groupFeats.getLast()).getValue();
			LegendGroup lg = new LegendGroup(groupmin, groupmax, colors[i], format);
			lg.setFeatures(groupFeats);
			groups.add(lg);
		}

		return groups;
	}

	/**
	 * When there are enough target colors, first picks size anchors: the first color, the last
	 * color and evenly strided colors between them. With 6 colors and size 4 the stride is 5/3=1,
	 * giving indices 0, 1, 2 and 5. It then fills the range by stepping linearly in HSB between
	 * successive anchors; when the anchor count equals size, no steps are added.
	 */
	private Color[] makeColorRange(int size, Color[] cols) {
		if (size <= cols.length) {
			Color[] newcolors = new Color[size];

			if (size > 0) {
				newcolors[0] = cols[0];
			}

			if (size > 1) {
				newcolors[newcolors.length - 1] = cols[cols.length - 1];
			}

			if (size > 2) {
				for (int i = 1; i < size - 1; i++) {
					newcolors[i] = cols[((cols.length - 1) / (size - 1)) * i];
				}
			}

			cols = newcolors;
		}

		Color[] range = new Color[size];

		float[] start = new float[3];
		float[] end = new float[3];

		int numleaps = cols.length - 1;
		if (numleaps > 0) {
			// Example: 3 colors and size 6 give leapsize 2 and rest 1, so the first leap yields 3
			// entries, the second 2, and the final color 1, for 6 in all.
			int leapsize = (size - 1) / numleaps;
			int rest = (size - 1) % numleaps;

			int count = 0;

			for (int i = 0; i < numleaps; i++) {
				range[count++] = cols[i];
				int add = 0;
				// rest-- hands one extra step to each of the first rest leaps.
				if (rest-- > 0) {
					add++;
				}

				Color.RGBtoHSB(cols[i].getRed(), cols[i].getGreen(), cols[i].getBlue(), start);
				Color.RGBtoHSB(cols[i + 1].getRed(), cols[i + 1].getGreen(), cols[i + 1].getBlue(), end);

				if (Math.abs(end[0] + 1 - start[0]) < Math.abs(start[0] - end[0])) {
				}

				float huejump = (end[0] - start[0]) / (leapsize + add);
				float satjump = (end[1] - start[1]) / (leapsize + add);
				float valjump = (end[2] - start[2]) / (leapsize + add);

				for (int j = 1; j < leapsize + add; j++) {
					range[count++] = new Color(Color.HSBtoRGB(start[0] + (huejump * j), start[1]
									+ (satjump * j), start[2] + (valjump * j)));
				}
			}

			// The last slot is set to the final anchor exactly rather than computed by
			// interpolation.
			range[range.length - 1] = cols[cols.length - 1];
		} else {
			range[0] = cols[0];
		}

		return range;
	}

	public int getNumberOfGroups() {
		return numberOfGroups;
	}

	public int getGroupingType() {
		return classifier;
	}

	public int getMaxNumGroups() {
		return maxNumGroups;
	}

	public Collection<LegendGroup> getGroups() {
		return groups;
	}

    public boolean isQuantilePossible() {
        return isQuantilePossible;
    }

	/**
	 * Requires at least two colors; accepted colors trigger compute at once. Fewer colors are
	 * logged and ignored, so when called from a constructor, compute never runs.
	 */
	public void setTargetColors(Color[] targetCols) {
		if (targetCols.length > 1) {
			targetColors = targetCols;
			compute();
		} else {
			System.err.println("Attempt to set less then two target colors. Ignored");
		}
	}

	/**
	 * Copies the scheme's selected colors in order into an array.
	 */
	public void setTargetColorsFromScheme() {
		LinkedList<Color> colors = ColorSchemeUtil.getInstance().getSelectedColors();
		Color[] target = new Color[colors.size()];
		int i = 0;
		for (Color col : colors) {
			target[i++] = col;
		}
		setTargetColors(target);
	}
}
