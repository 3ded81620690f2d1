/*
 * Classifies each pixel of an image with a Weka classifier, using hue, saturation and brightness
 * as features, and returns the results as float ImageJ stacks. The constructor fixes one attribute
 * schema and the pixel count, and every other method relies on both. fillHSB turns an image into
 * unlabeled instances. getProbabilities and getSegmentation classify those instances and hand the
 * per-pixel results to convertToImgPlus. fillHSBandGT builds labeled training data from RGB float
 * stacks and a ground-truth stack using the same schema.
 */
package segmentation;

import ZalteTra.GT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import weka.classifiers.AbstractClassifier;
import weka.core.Attribute;
import weka.core.Debug;
import weka.core.DenseInstance;
import weka.core.Instances;

public class WekaHandler implements Segmenter {

	private AbstractClassifier classifier;

	/**
	 * Schema shared by every Instances built here: H, S and B at indices 0 to 2, and the nominal
	 * class last at index nAttr.
	 */
	ArrayList<Attribute> featureVec;

	private final int width;
	private final int height;
	private final int imgSize;
	private final int nAttr;

	private int countBg;
	private int countIsl;
	private int countExo;

	public WekaHandler(AbstractClassifier classifier, int width, int height) {
		this(classifier, width, height, 1);
	}

	public WekaHandler(AbstractClassifier classifier, int width, int height, int nSlices) {

		this.width = width;
		this.height = height;
		// Pixels per slice; every loop assumes each input image has exactly width times height
		// pixels.
		imgSize = width * height;

		Attribute attr1 = new Attribute("H");
		Attribute attr2 = new Attribute("S");
		Attribute attr3 = new Attribute("B");

		List<String> classes = new ArrayList<String>(3);
		classes.add("ClassI");
		classes.add("ClassB");
		classes.add("ClassE");
		// Class indices follow this order, so ClassI is 0, ClassB is 1 and ClassE is 2 in
		// distributions and predictions.
		Attribute pixelClass = new Attribute("theClass", classes);

		featureVec = new ArrayList<Attribute>();
		featureVec.add(attr1);
		featureVec.add(attr2);
		featureVec.add(attr3);
		featureVec.add(pixelClass);

		// Counts the feature attributes, which also makes it the index of the class attribute.
		nAttr = 3;

		this.classifier = classifier;
	}

	/**
	 * Each row of distributions belongs to one pixel, and channels picks which columns become
	 * slices, so {0,1,2} gives three slices and {0} gives one.
	 */
	private ImagePlus convertToImgPlus(double[][] distributions, int[] channels, String title) {

		final int nChan = channels.length;

		float [][] slices = new float [channels.length][imgSize];

		for (int i = 0; i < imgSize; i++) {
			double[] pixDists = distributions[i];
			for (int ch = 0; ch < channels.length; ch++) {
				slices[ch][i] = (float) pixDists[channels[ch]];
			}
		}

		ImageStack stack = new ImageStack(width, height);
		for (int slice = 0; slice < nChan; slice++) {
			FloatProcessor ip = new FloatProcessor(width, height, slices[slice], null);
			stack.addSlice(ip);
		}

		return new ImagePlus(title, stack);
	}


	/**
	 * Fill instances using HSB values
	 * @param img
	 * @return Instances filled in HSB
	 */
	private Instances fillHSB(ImagePlus img) {

		Instances dataSet = new Instances("Rel2", featureVec, imgSize);
		dataSet.setClassIndex(nAttr);

		// A 24-bit image is packed RGB; any other depth is read as a stack whose first three
		// slices are float R, G and B.
		if (img.getProcessor().getBitDepth() == 24) {

			ColorProcessor ip = (ColorProcessor) img.getProcessor();
			byte[] channelR = new byte[imgSize];
			byte[] channelG = new byte[imgSize];
			byte[] channelB = new byte[imgSize];

			ip.getRGB(channelR, channelG, channelB);

			float[] hsb = new float[3];

			for (int i = 0; i < imgSize; i++) {

				// Masking with 0xff turns signed bytes into 0 to 255, and RGBtoHSB returns H, S
				// and B in 0 to 1, reusing the hsb array.
				hsb = Color.RGBtoHSB(channelR[i] & 0xff , channelG[i] & 0xff , channelB[i] & 0xff , hsb);

				// A fresh DenseInstance starts with all values missing, so the class stays missing
				// for prediction.
				DenseInstance instance = new DenseInstance(nAttr + 1);

				for (int attr = 0; attr < nAttr; attr++)
					instance.setValue(attr, hsb[attr]);

				dataSet.add(instance);
			}
			return dataSet;
		} else {

			ImageStack rgbStack = img.getStack();
			float[] channelR = (float []) rgbStack.getPixels(1);
			float[] channelG = (float []) rgbStack.getPixels(2);
			float[] channelB = (float []) rgbStack.getPixels(3);

			for (int i = 0; i < imgSize; i++) {

				double[] hsb = RGBtoHSBdouble(channelR[i], channelG[i], channelB[i]);
				DenseInstance instance = new DenseInstance(nAttr + 1);

				for (int attr = 0; attr < nAttr; attr++)
					instance.setValue(attr, hsb[attr]);

				dataSet.add(instance);
			}

			return dataSet;
		}
	}

	/**
	 * Somewhat modification from {@link java.awt.Color#RGBtoHSB(int, int, int, float[])}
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

		// Dividing by 255 only when cmax exceeds 1 lets both 0–1 and 0–255 input give brightness
		// in 0–1; saturation and hue are ratios, so scale does not affect them. For example, r=0,
		// g=128, b=0 gives brightness 0.502, saturation 1 and hue (2+1−1)/6 = 0.333.
		brightness = cmax > 1.0 ? cmax / 255.0 : cmax;
		if (cmax != 0) {
			saturation = (cmax - cmin) / cmax;
		} else {
			saturation = 0;
		}
		// Grey pixels, including black, get hue 0.
		if (saturation == 0) {
			hue = 0;
		} else {
			double redc = (cmax - r) / (cmax - cmin);
			double greenc = (cmax - g) / (cmax - cmin);
			double bluec = (cmax - b) / (cmax - cmin);
			if (r == cmax) {
				hue = bluec - greenc;
			} else if (g == cmax) {
				hue = 2.0 + redc - bluec;
			} else {
				hue = 4.0 + greenc - redc;
			}
			hue = hue / 6.0;
			// A red-dominant pixel can give a negative hue; adding 1 wraps it into 0 to 1.
			if (hue < 0) {
				hue = hue + 1.0;
			}
		}

		return new double[] {hue, saturation, brightness};

	}

	/**
	 * Fill instances using HSB values and ground truth from RGB
	 * @param imgStack
	 * @param gt
	 * @return Instances filled in HSB and GT
	 */
	public Instances fillHSBandGT(List<ImageStack> imgStack, ImagePlus gt) {

		// Initial capacity covers every pixel of every ground-truth slice.
		int size = gt.getWidth() * gt.getHeight() * gt.getNSlices();
		Instances set = new Instances("Rel2", featureVec, size);
		set.setClassIndex(nAttr);

		ImageStack stack = gt.getStack();
		int nSlices = stack.size();

		for (int slice = 0; slice < nSlices; slice++) {

			// imgStack needs one entry per ground-truth slice, and each entry holds R, G and B in
			// its 1-based slices 1 to 3.
			ImageStack img = imgStack.get(slice);
			float[] r = (float[]) (img.getProcessor(1).getPixels());
			float[] g = (float[]) (img.getProcessor(2).getPixels());
			float[] b = (float[]) (img.getProcessor(3).getPixels());
			// Ground-truth slices are read as 8-bit, so each label pixel is a byte.
			byte[] gtPix = (byte[]) stack.getProcessor(slice + 1).getPixels();
			for (int i = 0; i < imgSize; i++) {

				double[] hsb = RGBtoHSBdouble(r[i], g[i], b[i]);
				DenseInstance instance = new DenseInstance(nAttr + 1);

				for (int attr = 0; attr < nAttr; attr++) {
					instance.setValue(attr, hsb[attr]);
				}

				// map the ground-truth pixel value back to its class
				int x = gtPix[i] & 0xff;
				GT gtClass = GT.map.inverseBidiMap().get(x);
				// The class value is stored by its index into the nominal values ClassI, ClassB
				// and ClassE.
				instance.setValue(nAttr, gtClass.toInt());
				set.add(instance);
			}
		}
		return set;
	}

	public ImagePlus getProbabilities(ImagePlus img) {

		Instances dataset = fillHSB(img);
		// One probability array per pixel, with one entry per class value.
		double[][] distributions = new double[dataset.size()][];
		try {
			for (int i = 0; i < dataset.size(); i++) {
				distributions[i] = classifier.distributionForInstance(dataset.get(i));
			}
		} catch (Exception e) {
			// Weka's checked exception is rethrown unchecked, which aborts the whole map on the
			// first failing pixel.
			throw new RuntimeException(e);
		}

		// one output slice per class: 0, 1, 2
		int [] channels = new int [3];
		// channels[0] is already 0, so the slices come out in class order.
		channels[1] = 1;
		channels[2] = 2;

		return convertToImgPlus(distributions, channels, "prob".concat(img.getTitle()));
	}

	@Override
	public ImagePlus getSegmentation(ImagePlus img) {

		Instances testingSet = fillHSB(img);

		// Each row holds only the predicted class index, stored as a double.
		double[][] classification = new double[imgSize][1];

		for (int i = 0; i < imgSize; i++) {
			try {
				classification[i][0] = classifier.classifyInstance(testingSet.instance(i));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		// new int[1] is {0}, which selects that single column as one slice.
		return convertToImgPlus(classification, new int[1], "seg_".concat(img.getTitle()));
	}

	public static void main(String [] args) {

		String classifierFolder = "data";
		String classifierName = "classifier-HSV-RF";
		String dataFolder = "data/img";
		String testImg =  "test_image.jpg";

		String classifierFile = Paths.get(classifierFolder, classifierName).toString();
		// Deserializes a previously saved classifier from the data folder.
		AbstractClassifier classifier = (AbstractClassifier) Debug.loadFromFile(classifierFile);

		String imgPath = Paths.get(dataFolder, testImg).toString();
		ImagePlus image = IJ.openImage(imgPath);

		// The dimensions come from the test image, so imgSize matches its pixels.
		WekaHandler classInst = new WekaHandler(classifier, image.getWidth(), image.getHeight(), 1);
		classInst.getProbabilities(image);
	}
}
