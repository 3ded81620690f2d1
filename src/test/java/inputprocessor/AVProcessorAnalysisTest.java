/*
 * Tests the analysis mode of AVProcessor on drawn images. It covers islet counts per diameter
 * class, the results CSV, the segmentation files and taking an image out by toggling. It also
 * covers mask input without a classifier, images with no islet above the size threshold, an empty
 * input folder and a missing classifier file. setUp gives each test its own temporary output
 * folder.
 */
package inputprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.TestImages;

import ij.process.ColorProcessor;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;

import org.junit.Before;
import org.junit.Test;

public class AVProcessorAnalysisTest {
	private File out;

	@Before
	public void setUp() throws Exception {
		TestImages.setUp();
		out = TestImages.folder();
		Parameters.setPath(Key.OUTPUT_A, out.getPath());
		// The input path ends in islets, and csv() reads islets.csv from out.
		Parameters.setPath(Key.IN_ANALYSIS, new File(out, "islets").getPath());
	}

	private List<String> csv() throws Exception {
		return Files.readAllLines(new File(out, "islets.csv").toPath());
	}

	@Test
	public void analysisCountsIsletsPerDiameterClassAndLeavesOutInvalidImages() throws Exception {
		IsletPlus img = TestImages.stack(TestImages.colour(TestImages.ISLETS_A), TestImages.colour(TestImages.ISLETS_B));
		AVProcessor ap = AVProcessor.testAnalysis(img, TestImages.classifier());
		// A gives 72 and 124 µm and B gives 124 and 176 µm, which fill the second, third (twice)
		// and fourth classes of the histogram.
		ap.run();
		// A: 72 and 124 µm, its 20 µm islet below the islet size; B: 124 and 176 µm
		assertArrayEquals(new int[] {0, 1, 2, 1, 0, 0, 0, 0}, ap.getHistogramData());
		assertEquals(3, csv().size());
		assertTrue(csv().get(1), csv().get(1).startsWith("imgA,true,2,0.815,0,1,1,0,"));
		assertTrue(new File(out, "imgB_seg.png").exists());

		// double click on image B
		ap.handleImageToggle(Arrays.asList(true, false), 1);
		// With B toggled off only A's 72 and 124 µm islets count; B's line stays in the CSV with
		// its second field now false, so there are still three lines.
		assertArrayEquals(new int[] {0, 1, 1, 0, 0, 0, 0, 0}, ap.getHistogramData());
		assertTrue(csv().get(2), csv().get(2).startsWith("imgB,false,2,"));
		assertEquals(3, csv().size());
	}

	private static ColorProcessor mask(int[][] islets) {
		ColorProcessor mask = new ColorProcessor(TestImages.SIZE, TestImages.SIZE);
		mask.setColor(Color.WHITE);
		mask.fill();
		mask.setColor(Color.BLACK);
		for (int[] i : islets)
			mask.fillOval(i[0], i[1], i[2], i[2]);
		return mask;
	}

	@Test
	public void blackAndWhiteMasksGiveTheIsletsWithoutClassifier() throws Exception {
		// Without a classifier the input images are taken as masks, with black islets on white.
		Parameters.useClassifier = false;
		AVProcessor ap = AVProcessor.testAnalysis(TestImages.stack(mask(TestImages.ISLETS_B)), "");
		ap.run();
		// B's 124 and 176 µm islets land in the third and fourth classes.
		assertArrayEquals(new int[] {0, 0, 1, 1, 0, 0, 0, 0}, ap.getHistogramData());
	}

	@Test
	public void isletsBelowTheIsletSizeAreNoIslets() throws Exception {
		Parameters.useClassifier = false;
		// One 10 px oval, 20 µm, which is below thrDiam of 50 µm; no islet is found, so the
		// histogram is null and the CSV holds only its first line.
		AVProcessor ap = AVProcessor.testAnalysis(TestImages.stack(mask(new int[][] {{160, 30, 10}})), "");
		ap.run();
		assertNull(ap.getHistogramData());
		assertEquals(1, csv().size());
	}

	@Test
	public void anEmptyInputFolderEnablesAnalyzeAgain() throws Exception {
		Parameters.setPath(Key.IN_ANALYSIS, out.getPath());
		JButton start = new JButton();
		start.setEnabled(false);
		// Runs with test off on the fresh output folder, which holds no images yet; the finally
		// block switches test back on because Parameters are static.
		Parameters.test = false;
		try {
			new AVProcessor(RunningMode.ANALYSIS, start).run();
		} finally {
			Parameters.test = true;
		}
		assertTrue(start.isEnabled());
	}

	@Test(expected = IOException.class)
	public void missingClassifierFileIsAnIOException() throws Exception {
		// The constructor reads the file itself, so a missing path fails at construction.
		new ClassifierLoader(new File(out, "none.model").getPath());
	}
}
