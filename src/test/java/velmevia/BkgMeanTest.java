/*
 * Checks that BkgMean averages only over the bright background of its image. For a float processor
 * the darker left half is left out, and for a float stack the mean comes from the green slice
 * alone.
 */
package velmevia;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.awt.Color;

import org.junit.Test;

public class BkgMeanTest {

	@Test
	public void meanOverTheBrightBackgroundOnly() {
		// Set as TestImages.setUp sets it, since ImageJ's binary operations read this global
		// preference.
		Prefs.blackBackground = true;
		ColorProcessor cp = new ColorProcessor(40, 40);
		cp.setColor(new Color(220, 210, 200));
		cp.fill();
		cp.setColor(new Color(180, 40, 40));
		cp.fillRect(0, 0, 20, 40);
		FloatProcessor fp = new FloatProcessor(40, 40);
		fp.set(5);
		// The left half, under dark red, holds 99, and the right half, under the light colour,
		// holds 5; a mean of 5 shows only the bright half counted.
		fp.setRoi(0, 0, 20, 40);
		fp.set(99);
		fp.resetRoi();
		assertEquals(5.0, new BkgMean(new ImagePlus("img", cp)).getMean(fp), 1e-6);
	}

	@Test
	public void meanOfTheGreenSliceOfAFloatStack() {
		Prefs.blackBackground = true;
		FloatProcessor green = new FloatProcessor(40, 40);
		green.set(0.9);
		green.setRoi(0, 0, 20, 40);
		// Green is 0.2 on the left and 0.9 on the right, so a mean of 0.9 shows only the brighter
		// half was averaged.
		green.set(0.2);
		green.resetRoi();
		ImageStack stack = new ImageStack(40, 40);
		stack.addSlice(new FloatProcessor(40, 40));
		stack.addSlice(green);
		stack.addSlice(new FloatProcessor(40, 40));
		assertEquals(0.9, new BkgMean(new ImagePlus("img", stack)).getMean(stack), 1e-6);
	}
}
