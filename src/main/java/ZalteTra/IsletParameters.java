package ZalteTra;

import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Islet sizes of the analysed images: the islets' equivalent diameters in
 * Ricordi's diameter classes of 50 µm, islet counts and islet equivalents (IEQ).
 */
public class IsletParameters {

	public static final String[] DIAM_CLASSES = {"<50", "50-100", "100-150", "150-200",
			"200-250", "250-300", "300-350", ">=350"};
	private static final double[] IEQ_FACTORS = {0, 0.167, 0.648, 1.685, 3.5, 6.315, 10.352, 15.833};
	private static final double CLASS_WIDTH = 50.0;

	/**
	 * Islet counts per diameter class of the last evaluation
	 */
	public int[] hDiam = new int[DIAM_CLASSES.length];

	/**
	 * Histogram of each image, by image index; null for an image not evaluated
	 */
	public List<int[]> histograms = new ArrayList<>();

	private final Set<Integer> invalid = new HashSet<>();
	private final ResultsTable outputRT = new ResultsTable();
	private final String unit;
	private final double thrDiam;
	private int lastRow = 0;

	/**
	 * @param cal calibration of the images, whose units the areas are measured in
	 * @param thrDiam smallest islet diameter counted
	 */
	public IsletParameters(Calibration cal, double thrDiam) {
		this.unit = cal.getUnit();
		this.thrDiam = thrDiam;
	}

	/**
	 * Evaluates the islets that were added to the system results table since the
	 * last evaluation, as the islets of image idx
	 */
	public void paramsEval(int idx) {
		ResultsTable rt = Analyzer.getResultsTable();
		eval(rt, lastRow, rt.size());
		lastRow = rt.size();
		while (histograms.size() <= idx)
			histograms.add(null);
		histograms.set(idx, hDiam);
	}

	/**
	 * Evaluates all islets of the system results table
	 */
	public void paramsEval() {
		ResultsTable rt = Analyzer.getResultsTable();
		eval(rt, 0, rt.size());
	}

	private void eval(ResultsTable rt, int from, int to) {
		hDiam = new int[DIAM_CLASSES.length];
		int count = 0;
		double ieq = 0;
		double sumDiam = 0;
		for (int row = from; row < to; row++) {
			final double diam = 2 * Math.sqrt(rt.getValue("Area", row) / Math.PI);
			if (diam < thrDiam)
				continue;
			final int k = Math.min((int) (diam / CLASS_WIDTH), DIAM_CLASSES.length - 1);
			hDiam[k]++;
			count++;
			ieq += IEQ_FACTORS[k];
			sumDiam += diam;
		}
		outputRT.incrementCounter();
		outputRT.addValue("Islets", count);
		outputRT.addValue("IEQ", ieq);
		outputRT.addValue("Diameter (" + unit + ")", count > 0 ? sumDiam / count : 0);
	}

	/**
	 * @return sum of the histograms of the valid images
	 */
	public int[] getSumHistogram() {
		int[] sum = new int[DIAM_CLASSES.length];
		for (int i = 0; i < histograms.size(); i++) {
			if (histograms.get(i) == null || invalid.contains(i))
				continue;
			for (int k = 0; k < sum.length; k++)
				sum[k] += histograms.get(i)[k];
		}
		return sum;
	}

	public void toggleValid(int idx) {
		if (!invalid.remove(idx))
			invalid.add(idx);
	}

	/**
	 * @return a row per evaluation: islet count, IEQ, mean diameter
	 */
	public ResultsTable getOutputRT() {
		return outputRT;
	}
}
