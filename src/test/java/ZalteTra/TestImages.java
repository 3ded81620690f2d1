/*
 * Builds the fixtures the tests share: colour images of filled ovals on a shaded background,
 * matching label images, stacks of them, temporary folders and PNG files. setUp puts the static
 * Parameters and GT's label map into a known state, and tests call it first because these statics
 * carry over from one test to the next. classifier() trains a random forest once, on normalized
 * images A and B with their labels, serializes it into a temporary folder and keeps its path, so
 * later calls in the same JVM reuse that file.
 */
package ZalteTra;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import inputprocessor.IsletNormalizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import segmentation.InstanceMaker;

import weka.classifiers.trees.RandomForest;

/**
 * Draws test images: red islets on a light, uneven background, and their ground truth.
 */
public class TestImages {
	/**
	 * Side of every drawn image in pixels; ovals are placed by the top-left corner of their
	 * bounding box, so {100, 110, 62} is centred at (131, 141) with radius 31.
	 */
	public static final int SIZE = 200;
	// pixel size, µm
	public static final float PIXEL = 2.0f;
	// islets of image A: x, y, diameter (px): 72 µm, 124 µm, 20 µm
	public static final int[][] ISLETS_A = {{20, 20, 36}, {100, 110, 62}, {160, 30, 10}};
	// islets of image B: 124 µm, 176 µm
	public static final int[][] ISLETS_B = {{10, 10, 62}, {100, 100, 88}};

	/**
	 * Path of the trained model, null until the first classifier() call; it is static, so all
	 * tests run in one JVM share it.
	 */
	private static String classifier;

	/**
	 * Settings as ImageJ and the dialog leave them
	 */
	public static void setUp() {
		Prefs.blackBackground = true;
		// Restores GT's label map, which an earlier read of a label image may have changed, before
		// any test reads labels.
		GT.resetMap();
		Parameters.dXpixNorm = PIXEL;
		Parameters.thrDiam = 50;
		Parameters.useClassifier = true;
		Parameters.test = true;
	}

	public static ColorProcessor colour(int[][] islets) {
		ColorProcessor cp = new ColorProcessor(SIZE, SIZE);
		for (int x = 0; x < SIZE; x++) {
			// Shade grows from 0 at x = 0 to 29 at x = 199, so the background darkens by up to 29
			// per channel towards the right.
			final int shade = 30 * x / SIZE; // uneven illumination
			cp.setColor(new java.awt.Color(240 - shade, 232 - shade, 222 - shade));
			cp.drawLine(x, 0, x, SIZE - 1);
		}
		cp.setColor(new java.awt.Color(200, 90, 40));
		for (int[] i : islets)
			cp.fillOval(i[0], i[1], i[2], i[2]);
		return cp;
	}

	/**
	 * Label image: 0 outside the ovals and isl inside each; tests pass 255 or 1 to cover both
	 * ground-truth codings.
	 */
	public static ByteProcessor gt(int[][] islets, int isl) {
		ByteProcessor bp = new ByteProcessor(SIZE, SIZE);
		bp.setValue(isl);
		for (int[] i : islets)
			bp.fillOval(i[0], i[1], i[2], i[2]);
		return bp;
	}

	public static IsletPlus stack(ImageProcessor... slices) {
		ImageStack stack = new ImageStack(SIZE, SIZE);
		// Slices are named imgA, imgB and so on in argument order, the names the tests look for in
		// CSV lines and output files.
		for (int i = 0; i < slices.length; i++)
			stack.addSlice("img" + (char) ('A' + i), slices[i]);
		IsletPlus img = new IsletPlus();
		img.setStack("images", stack);
		return img;
	}

	public static File folder() throws IOException {
		File dir = Files.createTempDirectory("zaltetra").toFile();
		dir.deleteOnExit();
		return dir;
	}

	public static void save(ImageProcessor ip, File dir, String title) {
		new FileSaver(new ImagePlus(title, ip)).saveAsPng(new File(dir, title + ".png").getPath());
	}

	/**
	 * @return path of a classifier trained on images A and B, as the training does
	 */
	public static String classifier() throws Exception {
		// Trains only on the first call; later calls return the cached path.
		if (classifier == null) {
			setUp();
			List<ImagePlus> images = new ArrayList<>();
			ImageStack gt = new ImageStack(SIZE, SIZE);
			IsletNormalizer normalizer = new IsletNormalizer();
			int[][][] islets = {ISLETS_A, ISLETS_B};
			for (int[][] i : islets) {
				// Each training image passes through IsletNormalizer first, so the forest learns
				// from normalized colours; the labels use 255 for islets.
				images.add(normalizer.getNormalized(new ImagePlus("img", colour(i))));
				gt.addSlice(gt(i, 255));
			}
			RandomForest rf = new RandomForest();
			// Builds one labelled instance set from both images and the two-slice ground truth,
			// and trains the forest on it.
			rf.buildClassifier(new InstanceMaker(SIZE * SIZE, 2).getInstances(images, new ImagePlus("gt", gt)));
			File f = new File(folder(), "classifier.model");
			// try-with-resources closes the stream, so the model file is complete before its path
			// is stored and handed out.
			try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(f))) {
				os.writeObject(rf);
			}
			classifier = f.getPath();
		}
		return classifier;
	}
}
