/*
 * Builds a Weka data set with one row per pixel, holding hue, saturation and brightness plus an
 * optional class label, and does the work off the event thread as a SwingWorker. The constructor
 * fixes the four-attribute schema. doInBackground walks each image in the list, reads three float
 * channels from its stack and converts each pixel with RGBtoHSBdouble. When a ground truth stack
 * is given, it also labels each pixel from the matching ground truth slice. done and getInstances
 * store the worker's result back into set, so getInstances waits until the background run has
 * finished.
 */
package segmentation;

import ZalteTra.GT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;

/**
 *
 * Prepares data for the classifier to be fed.
 * 
 * Prepares HSB instances, labelled from a ground truth image when one is given.
 * 
 */
public class InstanceMakerWorker extends SwingWorker<Instances, Void> {

	private ArrayList<Attribute> featureVec;
	private List<ImagePlus> images;
	private ImagePlus gt = null;
	private final int nAttr = 3;
	private Instances set = null;

	public InstanceMakerWorker(List<ImagePlus> images, ImagePlus gt) {
		this.images = images;
		this.gt = gt;

		// Capacity hint: pixels per ground truth slice times its slice count; with no ground truth
		// it is 0, so the set starts empty and grows as rows are added.
		int size = gt != null ? gt.getWidth() * gt.getHeight() * gt.getNSlices() : 0;

		// Attributes
		Attribute attr1 = new Attribute("H"); // Hue
		Attribute attr2 = new Attribute("S"); // Saturation
		Attribute attr3 = new Attribute("B"); // Brightness
		List<String> classes = new ArrayList<String>(3);
		classes.add("ClassI");
		classes.add("ClassB");
		classes.add("ClassE");
		Attribute pixelClass = new Attribute("pixClass", classes);
		featureVec = new ArrayList<Attribute>();
		featureVec.add(attr1);
		featureVec.add(attr2);
		featureVec.add(attr3);
		featureVec.add(pixelClass);

		set = new Instances("Rel2", featureVec, size);
		// Index 3 is pixClass, the fourth attribute added; rows built without ground truth leave
		// it missing, since a new DenseInstance starts with all values missing.
		set.setClassIndex(nAttr);
	}

	public InstanceMakerWorker(List<ImagePlus> images) {
		this(images, null);
	}

	/**
	 * 
	 * Returns a double array containing three floating-point HSB component values.
	 */
	private double[] RGBtoHSBdouble(double r, double g, double b) {
		double hue, saturation, brightness;
		double cmax = (r > g) ? r : g;
		if (b > cmax) {
			cmax = b;
		}
		double cmin = (r < g) ? r : g;
		if (b < cmin) {
			cmin = b;
		}

		// Brightness is the largest channel, so outputs keep the scale of the input floats rather
		// than being forced into 0..1.
		brightness = cmax;
		if (cmax != 0) {
			saturation = (cmax - cmin) / cmax;
		} else {
			saturation = 0;
		}
		// Grey and black pixels, with all channels equal, get hue 0; this also avoids dividing by
		// a zero cmax - cmin below.
		if (saturation == 0) {
			hue = 0;
		} else {
			double redc = (cmax - r) / (cmax - cmin);
			double greenc = (cmax - g) / (cmax - cmin);
			double bluec = (cmax - b) / (cmax - cmin);
			// Example r=1, g=0.5, b=0: cmax 1, cmin 0, so redc 0, greenc 0.5, bluec 1; red is
			// largest, so hue = 1 - 0.5 = 0.5, then 0.5/6 ≈ 0.083.
			if (r == cmax) {
				hue = bluec - greenc;
			} else if (g == cmax) {
				hue = 2.0f + redc - bluec;
			} else {
				hue = 4.0f + greenc - redc;
			}
			hue = hue / 6.0f;
			// When red is largest and blue exceeds green, the hue is negative; adding 1 wraps it
			// into [0, 1).
			if (hue < 0) {
				hue = hue + 1.0f;
			}
		}
		return new double[] { hue, saturation, brightness };
	}

	@Override
	protected Instances doInBackground() throws Exception {
		ImageStack gtStack = null;
		byte[] gtPix = null;
		// Cross check
		long nIsl = 0;
		long nExo = 0;
		long nBg = 0;
		long nIsl1 = 0;
		long nExo1 = 0;
		long nBg1 = 0;

		if (gt != null) {
			gtStack = gt.getStack();
		}

		synchronized (images) {
			int nSlices = images.size();

			// All images have the same size.
			ImageStack imgSlice = images.get(0).getImageStack();
			// Only the first image's size is read; every image and ground truth slice is then
			// indexed up to this pixel count.
			int imgSize = imgSlice.getWidth() * imgSlice.getHeight();

			IJ.log("nSlices: " + Integer.toString(nSlices));

			for (int slice = 0; slice < nSlices; slice++) {
				IJ.log(Integer.toString(slice));
				ImageStack img = images.get(slice).getImageStack();
				// The casts need stacks of 32-bit float processors with at least three slices,
				// which are read in order as red, green and blue.
				float[] r = (float[]) img.getProcessor(1).getPixels();
				float[] g = (float[]) img.getProcessor(2).getPixels();
				float[] b = (float[]) img.getProcessor(3).getPixels();

				if (gt != null) {
					// ImageStack slices are 1-based, so ground truth slice slice+1 pairs with the
					// image at list index slice.
					gtPix = (byte[]) gtStack.getProcessor(slice + 1).getPixels();
				}

				// Counts are reset for each image and added to the totals after it, so the logged
				// totals cover all images.
				nIsl1 = 0;
				nExo1 = 0;
				nBg1 = 0;

				for (int i = 0; i < imgSize; i++) {
					// Current pixel's data
					double[] hsb = RGBtoHSBdouble(r[i], g[i], b[i]);
					// One instance (row)
					DenseInstance instance = new DenseInstance(nAttr + 1);
					// Attribute values for this instance
					for (int attr = 0; attr < nAttr; attr++) {
						instance.setValue(attr, hsb[attr]);
					}

					if (gt != null) {
						// Expose label to avoid signed byte
						int x = gtPix[i] & 0xff;
						// Map x into a class label
						GT gtClass = GT.map.inverseBidiMap().get(x);
						switch (gtClass) {
						case ISL:
							++nIsl1;
							break;
						case BG:
							++nBg1;
							break;
						case EXO:
							++nExo1;
							break;
						default:
							break;
						}

						// The label is stored as the integer from gtClass.toInt(), which Weka
						// reads as an index into ClassI, ClassB and ClassE.
						instance.setValue(nAttr, gtClass.toInt());
					}
					// Atach this pixel's instance
					set.add(instance);
				}
				nIsl += nIsl1;
				nExo += nExo1;
				nBg += nBg1;
			}
		}

		IJ.log("Isl: " + Long.toString(nIsl) + ", Exo: " + Long.toString(nExo) + ", Bg: " + Long.toString(nBg));

		return set;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.SwingWorker#done()
	 */
	@Override
	protected void done() {
		try {
			// get() waits for doInBackground and returns its set; an interruption or a failure in
			// the background run is rethrown unchecked.
			set = get();
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get returned set
	 * @return set
	 */
	public Instances getInstances() {
		// Calling done makes the caller block until the background run has returned, instead of
		// reading set while rows may still be added.
		done();
		return set;
	}

}
