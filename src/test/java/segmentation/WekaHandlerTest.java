/*
 * Checks WekaHandler's per-pixel classification. The cached classifier must label a point inside
 * image B's larger islet as islet and a corner point as background. A classifier that throws must
 * make getSegmentation throw a RuntimeException instead of writing class 0.
 */
package segmentation;

import static org.junit.Assert.assertEquals;

import ZalteTra.GT;
import ZalteTra.TestImages;

import ij.ImagePlus;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import inputprocessor.ClassifierLoader;

import org.junit.Test;

import weka.classifiers.AbstractClassifier;
import weka.core.Instance;
import weka.core.Instances;

public class WekaHandlerTest {

	@Test
	public void classifiesEachPixelOfAColourImage() throws Exception {
		WekaHandler handler = new WekaHandler(new ClassifierLoader(TestImages.classifier()).getClassifier(),
				TestImages.SIZE, TestImages.SIZE);
		ImageProcessor classes = handler.getSegmentation(
				new ImagePlus("img", TestImages.colour(TestImages.ISLETS_B))).getProcessor();
		// (140, 140) is inside B's 88 px islet centred at (144, 144), and (190, 190) is outside
		// both of B's ovals.
		assertEquals(GT.ISL.toInt(), classes.getf(140, 140), 0);
		assertEquals(GT.BG.toInt(), classes.getf(190, 190), 0);
	}

	@Test(expected = RuntimeException.class)
	public void aClassifierErrorIsNotClassZero() {
		AbstractClassifier failing = new AbstractClassifier() {
			public void buildClassifier(Instances data) {}
			// Every call fails, so any pixel's result would have to come from the error path.
			public double classifyInstance(Instance instance) throws Exception {
				throw new Exception("fails");
			}
		};
		new WekaHandler(failing, 2, 2).getSegmentation(new ImagePlus("img", new ColorProcessor(2, 2)));
	}
}
