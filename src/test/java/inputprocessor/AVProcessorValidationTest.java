/*
 * Validates the cached classifier against ground truth with islets coded as 255 or as 1. For each
 * slice it checks the validation map's colours: true positives must outnumber false negatives
 * tenfold, and true negatives must outnumber false positives tenfold. It also checks that exactly
 * one validation CSV is written, with lines for both images.
 */
package inputprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.TestImages;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class AVProcessorValidationTest {

	/**
	 * @param isl islet value of the ground truth
	 */
	private void validate(int isl) throws Exception {
		TestImages.setUp();
		File out = TestImages.folder();
		Parameters.setPath(Key.VALIDATION, out.getPath());
		Parameters.setPath(Key.CLASSIFIER_NAME, TestImages.classifier());
		// Label slices are named after their images with the _gt ending and follow the image
		// stack's order.
		ImageStack gt = new ImageStack(TestImages.SIZE, TestImages.SIZE);
		gt.addSlice("imgA_gt", TestImages.gt(TestImages.ISLETS_A, isl));
		gt.addSlice("imgB_gt", TestImages.gt(TestImages.ISLETS_B, isl));
		AVProcessor vp = AVProcessor.testValidation(
				TestImages.stack(TestImages.colour(TestImages.ISLETS_A), TestImages.colour(TestImages.ISLETS_B)),
				new ImagePlus("gt", gt), TestImages.classifier());
		vp.run();
		ImageStack map = vp.getValidationMap().getStack();
		assertEquals(2, map.getSize());
		for (int s = 1; s <= 2; s++) {
			int[] counts = new int[4];
			ColorProcessor cp = (ColorProcessor) map.getProcessor(s);
			for (int i = 0; i < cp.getPixelCount(); i++) {
				// Masking off the alpha byte lets the RGB value be compared with the colours in
				// Parameters; any other colour is counted as a true negative.
				int c = cp.get(i) & 0xffffff;
				counts[c == Parameters.tp ? 0 : c == Parameters.fn ? 1 : c == Parameters.fp ? 2 : 3]++;
			}
			assertTrue("TP " + counts[0] + " FN " + counts[1], counts[0] > 10 * counts[1]);
			assertTrue("TN " + counts[3] + " FP " + counts[2], counts[3] > 10 * counts[2]);
		}
		// The CSV name starts with validation_ followed by the classifier file name; exactly one
		// such file must exist.
		File[] csv = out.listFiles((d, n) -> n.startsWith("validation_classifier.model_"));
		assertEquals(1, csv.length);
		List<String> lines = Files.readAllLines(csv[0].toPath());
		assertEquals(3, lines.size());
		assertTrue(lines.get(2), lines.get(2).startsWith("imgB,"));
	}

	@Test
	public void validationMapsAndCsvAgainstGroundTruth() throws Exception {
		validate(255);
	}

	@Test
	public void groundTruthOfZeroAndOneValidatesAlike() throws Exception {
		validate(1);
	}
}
