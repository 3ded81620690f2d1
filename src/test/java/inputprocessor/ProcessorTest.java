/*
 * Exercises Processor in training and analysis. It covers reading images and their _gt labels from
 * one folder, training through TrainingWorker, resizing before or after normalization,
 * prenormalized input, the protocol file, labels without an image and the filtering of input
 * files. setUp writes imgA, imgB and their labels as PNGs into a fresh folder and points the
 * static paths at it. Because Parameters and open ImageJ windows are global, tests close windows
 * and restore the switches they change.
 */
package inputprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ZalteTra.GT;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.TestImages;

import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ByteProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;

import org.junit.Before;
import org.junit.Test;

import segmentation.WekaHandler;

public class ProcessorTest {
	private File dir;

	@Before
	public void setUp() throws Exception {
		TestImages.setUp();
		// Closes windows left by earlier tests, since tests here look up images by title and count
		// overlay outlines.
		WindowManager.closeAllWindows();
		dir = TestImages.folder();
		TestImages.save(TestImages.colour(TestImages.ISLETS_A), dir, "imgA");
		TestImages.save(TestImages.gt(TestImages.ISLETS_A, 255), dir, "imgA_gt");
		TestImages.save(TestImages.colour(TestImages.ISLETS_B), dir, "imgB");
		TestImages.save(TestImages.gt(TestImages.ISLETS_B, 255), dir, "imgB_gt");
		// as the dialog's Training mode sets them
		Parameters.resize = true;
		Parameters.setPath(Key.IN_TRAINING, dir.getPath());
		Parameters.setPath(Key.GT_DIR, dir.getPath());
		Parameters.setPattern(Key.GT_DIR, "gt");
		Parameters.setPath(Key.CLASSIFIER_NAME, new File(dir, "islets.model").getPath());
	}

	/**
	 * Reads the images and trains as Train and Use data do
	 */
	private Processor train() throws Exception {
		Processor processor = new Processor(RunningMode.TRAINING);
		assertTrue(processor.getGTandImg());
		// Waits up to 60 s until both images are normalized; with prenormalized set the loop ends
		// at once.
		for (int i = 0; i < 600 && !Parameters.prenormalized && processor.getNormalized().size() < 2; i++)
			Thread.sleep(100);
		// TrainingWorker is an inner class, so it is created on this processor and trains on its
		// images; get waits for it and rethrows any failure.
		Processor.TrainingWorker training = processor.new TrainingWorker(new JButton());
		training.execute();
		training.get();
		return processor;
	}

	@Test
	public void trainedClassifierTellsIsletsFromBackground() throws Exception {
		Processor processor = train();

		ImagePlus normalized = processor.getNormalized().get(0);
		// Training resized before normalizing, so the width is 200 divided by subSampling.
		assertEquals(TestImages.SIZE / Parameters.subSampling, normalized.getWidth());
		WekaHandler handler = new WekaHandler(new ClassifierLoader(Parameters.getPath(Key.CLASSIFIER_NAME)).getClassifier(),
				normalized.getWidth(), normalized.getHeight());
		ImagePlus classes = handler.getSegmentation(normalized);
		// centre of islet (100, 110, 62) and background at (180, 180), subsampled
		assertEquals(GT.ISL.toInt(), classes.getProcessor().getf(65, 70), 0);
		assertEquals(GT.BG.toInt(), classes.getProcessor().getf(90, 90), 0);

		// The protocol file next to the model must list each image with its label as image,label.
		File[] protocol = dir.listFiles((d, n) -> n.startsWith("islets.model_protocol_"));
		List<String> lines = Files.readAllLines(protocol[0].toPath());
		assertTrue(lines.toString(), lines.contains("imgA,imgA_gt") && lines.contains("imgB,imgB_gt"));
	}

	@Test
	public void resizingAfterNormalizationAndPrenormalizedImagesTrainAClassifier() throws Exception {
		Parameters.resizeBeforeNormalization = false;
		try {
			ImagePlus normalized = train().getNormalized().get(1);
			ImagePlus classes = new WekaHandler(new ClassifierLoader(Parameters.getPath(Key.CLASSIFIER_NAME)).getClassifier(),
					normalized.getWidth(), normalized.getHeight()).getSegmentation(normalized);
			// centre of image B's islet (100, 100, 88), at the size the training left
			int c = 144 * normalized.getWidth() / TestImages.SIZE;
			assertEquals(GT.ISL.toInt(), classes.getProcessor().getf(c, c), 0);
			WindowManager.closeAllWindows();
			Parameters.resizeBeforeNormalization = true;
			// Second pass with prenormalized images; the model is deleted first, so exists() shows
			// this pass wrote it.
			Parameters.prenormalized = true;
			new File(Parameters.getPath(Key.CLASSIFIER_NAME)).delete();
			train();
			assertTrue(new File(Parameters.getPath(Key.CLASSIFIER_NAME)).exists());
		} finally {
			// Restores both switches even if an assertion fails, since they are static.
			Parameters.resizeBeforeNormalization = true;
			Parameters.prenormalized = false;
		}
	}

	@Test
	public void anOrdinaryImageWindowDoesNotStopTheLoading() throws Exception {
		// An unrelated open image must not be taken for input or stop getGTandImg.
		new ImagePlus("other", new ByteProcessor(10, 10)).show();
		Processor processor = new Processor(RunningMode.TRAINING);
		assertTrue(processor.getGTandImg());
		processor.cancel();
	}

	@Test
	public void groundTruthWithoutImageIsALabelCountError() throws Exception {
		// imgZ_gt has no imgZ image, so the image and label counts differ and getGTandImg returns
		// false.
		TestImages.save(TestImages.gt(TestImages.ISLETS_B, 255), dir, "imgZ_gt");
		assertFalse(new Processor(RunningMode.TRAINING).getGTandImg());
	}

	@Test
	public void zeroOneGroundTruthDoesNotCarryOverToTheNextTraining() throws Exception {
		File dir01 = TestImages.folder();
		TestImages.save(TestImages.colour(TestImages.ISLETS_A), dir01, "imgA");
		// Ground truth with islets coded as 1 instead of 255.
		TestImages.save(TestImages.gt(TestImages.ISLETS_A, 1), dir01, "imgA_gt");
		Parameters.setPath(Key.IN_TRAINING, dir01.getPath());
		Parameters.setPath(Key.GT_DIR, dir01.getPath());
		Processor processor = new Processor(RunningMode.TRAINING);
		assertTrue(processor.getGTandImg());
		processor.cancel();
		WindowManager.closeAllWindows();

		// Second run on the 255-coded folder; afterwards its overlay must hold all 5 ovals, 3 of A
		// and 2 of B.
		Parameters.setPath(Key.IN_TRAINING, dir.getPath());
		Parameters.setPath(Key.GT_DIR, dir.getPath());
		processor = new Processor(RunningMode.TRAINING);
		assertTrue(processor.getGTandImg());
		processor.cancel();
		// islets of images A and B
		assertEquals(5, WindowManager.getImage(dir.getName()).getOverlay().size());
	}

	@Test
	public void inputLeavesOutGroundTruthAndResultsEvenForAnEmptyPattern() throws Exception {
		// A file ending in _seg, like imgA_gt, must be left out of the input.
		TestImages.save(TestImages.colour(TestImages.ISLETS_A), dir, "imgA_seg");
		Parameters.setPath(Key.IN_ANALYSIS, dir.getPath());
		// a pattern field that loses focus empty
		Parameters.setPattern(Key.VALIDATION, new String(""));
		ImagePlus img = new Processor(RunningMode.ANALYSIS).getImg();
		// Only imgA and imgB remain, with imgA first.
		assertEquals(2, img.getStackSize());
		assertEquals("imgA", img.getStack().getSliceLabel(1));
		// The stack is titled after the input folder.
		assertEquals(dir.getName(), img.getTitle());
		// Sets the pattern back to val so the empty one does not reach later tests.
		Parameters.setPattern(Key.VALIDATION, "val");
		img.close();
	}
}
