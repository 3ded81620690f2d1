/*
 * Checks the instances built from pixels. A three-channel float image with ground truth gives one
 * labelled HSB instance per pixel, and a colour image without ground truth gives instances with
 * the class missing.
 */
package segmentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZalteTra.GT;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.util.Arrays;

import org.junit.Test;

import weka.core.Instances;

public class InstanceMakerWorkerTest {

	@Test
	public void labelsHsbInstancesFromGroundTruth() throws Exception {
		GT.resetMap();
		// pixels: red islet, grey background, pink exocrine tissue
		float[][] rgb = {{1f, 0.9f, 1f}, {0.2f, 0.9f, 0.5f}, {0.2f, 0.9f, 0.5f}};
		ImageStack stack = new ImageStack(3, 1);
		for (float[] channel : rgb)
			stack.addSlice(new FloatProcessor(3, 1, channel));
		// Labels 255, 0 and 128 must come out as islet, background and exocrine classes.
		ImagePlus gt = new ImagePlus("gt", new ByteProcessor(3, 1, new byte[] {(byte) 255, 0, (byte) 128}));

		InstanceMakerWorker worker = new InstanceMakerWorker(Arrays.asList(new ImagePlus("img", stack)), gt);
		worker.execute();
		Instances set = worker.getInstances();

		assertEquals(3, set.size());
		// hue, saturation, brightness and class of the islet pixel
		assertEquals(0.0, set.get(0).value(0), 1e-6);
		assertEquals(0.8, set.get(0).value(1), 1e-6);
		assertEquals(1.0, set.get(0).value(2), 1e-6);
		assertEquals(GT.ISL.toInt(), set.get(0).classValue(), 0);
		assertEquals(0.0, set.get(1).value(1), 1e-6);
		assertEquals(GT.BG.toInt(), set.get(1).classValue(), 0);
		assertEquals(GT.EXO.toInt(), set.get(2).classValue(), 0);
	}

	@Test
	public void unlabelledInstancesOfAColourImage() {
		// A 2 × 2 image gives 4 instances, and null ground truth leaves every class missing.
		Instances set = new InstanceMaker(4, 1).getInstances(new ImagePlus("img", new ColorProcessor(2, 2)), null);
		assertEquals(4, set.size());
		assertTrue(set.get(0).classIsMissing());
	}
}
