/*
 * Runs AnalyzerWorker as a SwingWorker on a two-image stack, once with the trained classifier and
 * once on inverted label masks without one. Each run checks the segmented stack; the run with a
 * classifier also checks the histogram and the CSV.
 */
package inputprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.TestImages;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AnalyzerWorkerTest {

	@Test
	public void segmentsTheStackAndSumsTheDiameters() throws Exception {
		TestImages.setUp();
		File out = TestImages.folder();
		Parameters.setPath(Key.OUTPUT_A, out.getPath());
		Parameters.setPath(Key.IN_ANALYSIS, new File(out, "islets").getPath());
		ImagePlus img = TestImages.stack(TestImages.colour(TestImages.ISLETS_A), TestImages.colour(TestImages.ISLETS_B));
		AnalyzerWorker worker = new AnalyzerWorker(img,
				new ClassifierLoader(TestImages.classifier()).getClassifier(), RunningMode.ANALYSIS);
		// execute returns at once, and getSegmented stays null until done() has run, so the loop
		// polls for up to 60 s (600 × 100 ms).
		worker.execute();
		// done() runs on the event thread
		for (int i = 0; i < 600 && worker.getSegmented() == null; i++)
			Thread.sleep(100);

		ImagePlus segmented = worker.getSegmented();
		assertEquals(2, segmented.getStackSize());
		// islets 255 after filling holes
		assertEquals(255, segmented.getStack().getProcessor(2).get(140, 140));
		assertEquals(0, segmented.getStack().getProcessor(2).get(190, 190));
		// Same classes as in the analysis test: 72 µm, 124 µm twice and 176 µm.
		assertArrayEquals(new int[] {0, 1, 2, 1, 0, 0, 0, 0}, worker.getHistogram());
		assertEquals(3, Files.readAllLines(new File(out, "islets.csv").toPath()).size());
	}

	@Test
	public void withoutClassifierEachMaskOfTheStackIsAnalysed() throws Exception {
		TestImages.setUp();
		Parameters.setPath(Key.OUTPUT_A, TestImages.folder().getPath());
		ImageProcessor maskA = TestImages.gt(TestImages.ISLETS_A, 255), maskB = TestImages.gt(TestImages.ISLETS_B, 255);
		// black islets on white
		maskA.invert();
		maskB.invert();
		AnalyzerWorker worker = new AnalyzerWorker(TestImages.stack(maskA, maskB), RunningMode.VALIDATION);
		worker.execute();
		// get blocks until the background work returns its result, so no polling is needed here.
		ImagePlus segmented = worker.get();
		// (170, 150) lies in an islet of B only
		assertEquals(0, segmented.getStack().getProcessor(1).get(170, 150));
		assertEquals(255, segmented.getStack().getProcessor(2).get(170, 150));
	}
}
