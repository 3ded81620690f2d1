package inputprocessor;

import ZalteTra.GT;
import ZalteTra.IsletParameters;
import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.util.ResultWriter;
import ZalteTra.util.RiccordiCSV;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.Binary;
import ij.process.ImageProcessor;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import segmentation.WekaGCSegmenter;

import weka.classifiers.AbstractClassifier;

/**
 * Manages all of the image processing beginning with the list of open images. <br>
 * <ul>
 * <li> Manages image histograms
 * <li> Manages segmentation through Weka classifiers
 * <li> Manages validation through ground truth image
 * </ul>
 * 
 *
 */

public class AVProcessor  {
	private ImagePlus gt;

	private ImagePlus segmented;
	private ImagePlus validation;
	public IsletPlus img;

	private ImagePlus histImgs;

	private String classifierPath;
	private final RunningMode mode;
	IsletParameters islParams;

	private ImageStack stackOut;
	private int nSlices;
	private int width;
	private int height;

	private AbstractClassifier classifier;

	private ResultsTable outputRT;

	private String[] sliceLabels;
	
	private Worker worker;

	 private int[] histTot;
	private JPanel hPanel;

	/**
	 * Processes the slices off the event thread. done() then restores the start button and reports
	 * the result.
	 */
	private class Worker extends SwingWorker<Void, Void> {
		@Override
		protected Void doInBackground() throws Exception {
			Histogram h;	
			ImageStack hStack = null;
			h = new Histogram(nSlices, Parameters.thrDiam);
			ImageStack stackIn = img.getStack();
			// Kept for handleImageToggle, which indexes these labels by slice after the run.
			sliceLabels = stackIn.getSliceLabels();	
			// Add overlay to image
			Overlay overlay = new Overlay();
			img.setOverlay(overlay);
			Calibration cal = setCalibration(Parameters.dXpixNorm, Parameters.optMagnif);
			islParams = new IsletParameters(cal, Parameters.thrDiam);
			ResultsTable rt = Analyzer.getResultsTable();
			if (rt == null) {
				rt = new ResultsTable();
			}
			// The results table is shared through Analyzer. Clearing it keeps rows from an earlier
			// run out of the counter checks below.
			rt.reset();
			rt.setDefaultHeadings();
			
			// add fill holes feature
			Binary filler = new Binary();
			filler.setup("fill holes", null);

			WekaGCSegmenter segmenter = new WekaGCSegmenter(classifier, width, height);
			// A normalizer exists only when a classifier is loaded. Without one, each slice is
			// converted to 8 bits without scaling and used directly.
			IsletNormalizer normalizer = null;
			if (classifier != null) {
				normalizer = new IsletNormalizer();
				if (Parameters.saveNormalized) {
					normalizer.setSavePath(Parameters.getPath(mode.key()));
				}
			}
			for (int idx=0; (idx<nSlices) && (!isCancelled());idx++) {
				ImagePlus tmp;
				if(classifier != null) {
					// Stack indices start at 1 and idx starts at 0, hence idx + 1.
					ImagePlus img = new ImagePlus(stackIn.getSliceLabel(idx + 1), stackIn.getProcessor(idx + 1));
					if(!Parameters.prenormalized) {
						ImagePlus normalized = normalizer.getNormalized(img);
						if(Parameters.showNormalized) {
							// With showNormalized the input slice is replaced in place, so the
							// displayed image shows the normalized data.
							stackIn.setProcessor(normalized.getProcessor(), idx + 1);
							AVProcessor.this.img.setStack(stackIn);
						}
						tmp = segmenter.getSegmentation(normalized);
					}
					else {
						tmp = segmenter.getSegmentation(img);
					}			
				} else {
					tmp = new ImagePlus(stackIn.getSliceLabel(idx + 1), stackIn.getProcessor(idx + 1).convertToByte(false));
				}
				tmp.setCalibration(cal);
				ImageProcessor ips = tmp.getProcessor();
				// binary filter to get single component
				ips.invert();
				filler.run(ips);
				stackOut.addSlice(tmp.getTitle(),ips);
				ImagePlus segmOut = new ImagePlus(tmp.getTitle(), ips);
				// Save image
				ResultWriter.saveImage(segmOut, Key.OUTPUT_A, "seg");
				RoiGetter roiGetter = new RoiGetter(tmp, overlay, Parameters.thrDiam, idx+1);
				roiGetter.getRois();				
				// The counter covers every row added in this run, not just this slice's rows.
				if (rt.getCounter()>0) {
					islParams.paramsEval(idx);
					if (mode==RunningMode.ANALYSIS) {
						try{
							BufferedImage bImg = h.getHistogramBuffered(islParams, tmp.getTitle(), "Frequency");
							ImagePlus hImage = new ImagePlus(Integer.toString(idx), bImg);
							// Sized from the first histogram image. It stays null if no slice
							// reaches this point.
							if(hStack == null)
								hStack = new ImageStack(hImage.getWidth(),hImage.getHeight());
							hStack.addSlice(hImage.getProcessor());
						}catch(Exception e) {
							String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString() + "_"
									+ tmp.getTitle();
							IJ.error("Histogram "+ fn + " not saved");
						}
						
						// Here the data is passed
						RiccordiCSV.saveDescriptors(stackIn.getSliceLabel(idx + 1), islParams);
					}

				}
			}

			switch (mode) {
			case ANALYSIS:
				// No histogram stack when no islets were found
				if(hStack != null) {
					histImgs = new ImagePlus("histograms", hStack);
					histImgs.show();
				}
				// get sum of histograms
				if(rt.getCounter() > 0)
					histTot = islParams.getSumHistogram();
				break;
			case VALIDATION:
				segmented = new ImagePlus(img.getTitle(), stackOut);
				// Run validator
				validation = new Validator(gt, segmented).getValidation();
				validation.setTitle(validation.getTitle() + " validation map");
				if(!Parameters.test)
					validation.show();				
				break;
			default:
				break;
			}
			return null;
		}

		@Override
		protected void done() {
			// startBtnString is null only in the test constructor, which has no button.
			if(startBtnString != null) 
				startBtnEnable(startBtnString);
			
			try {
				get();
				if(mode == RunningMode.ANALYSIS) {
					if(!Parameters.test && histTot != null) {
						hPanel = 
								new Histogram(nSlices, Parameters.thrDiam).getHistogramPanel(islParams, histTot);
						hFrame = getHistogramChart(hPanel, "Summary histogram");
						hFrame.setVisible(true);
						WindowManager.addWindow(hFrame);
					}
					else if (histTot == null) {
						IJ.error("No islets found, check threshold");
					}
				}
				IJ.showMessage(mode==RunningMode.ANALYSIS ? StrDefs.FINISHED_A : StrDefs.FINISHED_V);
				if (mode == RunningMode.ANALYSIS) {
					img.addClickListener(img.mouseToggleValid);
				}					
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
				IJ.error((mode == RunningMode.ANALYSIS ? "Analysis" : "Validation") + " failed: " + e.getCause());
			}
		}		
	}
	
	public AVProcessor(JButton startBtn) {
		this(RunningMode.VALIDATION, startBtn);
	}

	private JFrame hFrame = null;

	/**
	 * Constructor operating automatically on the list of images present in the
	 * directory images set in the GUI, for analysis or validation
	 * 
	 * @param mode       analysis or validation
	 * @param startBtn main GUI start button to be enabled or not
	 */
	public AVProcessor(RunningMode mode, JButton startBtn) {
		this.mode = mode;
		this.startBtn = startBtn;
		startBtnString = (mode == RunningMode.ANALYSIS ?  "Analyze" :  "Validate");
		classifierPath = Parameters.getPath(Key.CLASSIFIER_NAME);
		initRT();
	}

	private void startBtnEnable(String text) {
		startBtn.setEnabled(true);
		startBtn.setText(text);
	}

	private void initRT() {
		ResultsTable rt = Analyzer.getResultsTable();
		if (rt == null) {
			rt = new ResultsTable();
		}
		rt.setDefaultHeadings();
		Analyzer.setResultsTable(rt);

		if (mode == RunningMode.ANALYSIS) 
			RiccordiCSV.csvWriteHeader();
	}

	/**
	 * Constructor of the {@link AVProcessor} class for testing
	 * 
	 * @param mode           {@link ZalteTra.RunningMode#ANALYSIS} or
	 *                       {@link ZalteTra.RunningMode#VALIDATION}
	 * @param img            image to process
	 * @param gt             ground truth image, null for analysis
	 * @param classifierPath classifier to use
	 */
	private AVProcessor(RunningMode mode, IsletPlus img, ImagePlus gt, 
			String classifierPath) {
		// The test constructor has no start button and takes the classifier path as given instead
		// of from Parameters.
		if (img == null)
			throw new IllegalArgumentException("input parameter equal to null");
		// Reset map
		GT.resetMap();
		this.mode = mode;
		this.gt = gt;
		this.img = img;
		this.classifierPath = classifierPath;
		width = img.getWidth();
		height = img.getHeight();
		stackOut = new ImageStack(width, height);
		nSlices = img.getNSlices();
		initRT();
	}
	 /**
	 * Test analysis
	 * @param img image to analyze
	 * @param classifierPath classifier to use
	 * @return processor in analysis mode
	 */
	public static AVProcessor testAnalysis(IsletPlus img, String classifierPath) {
		return new AVProcessor(RunningMode.ANALYSIS, img, null, classifierPath);
	}
	
	 /**
	 * Test validation
	 * @param img image to validate
	 * @param gt ground truth image
	 * @param classifierPath classifier to use
	 * @return processor in validation mode
	 */
	public static AVProcessor testValidation(IsletPlus img, ImagePlus gt, 
			String classifierPath) {
		return new AVProcessor(RunningMode.VALIDATION, img, gt, classifierPath);
	}

	/**
	 * Needs a finished analysis run, because islParams and sliceLabels are set by the worker.
	 * Rewrites the whole CSV from the header on.
	 */
	public void handleImageToggle(List<Boolean> valid, int sliceIdx) {
		// Toggle validation in parameters
		islParams.toggleValid(sliceIdx);
		// Rewrite fields
		RiccordiCSV.csvWriteHeader();
		RiccordiCSV.saveDescriptors(sliceLabels, islParams.getOutputRT(), islParams.histograms, valid);
		// Update histogram
		if(valid.get(sliceIdx))
			Histogram.setValid(sliceLabels[sliceIdx]);
		else
			Histogram.setInvalid(sliceLabels[sliceIdx]);
		// hFrame is null in tests. The panel is still rebuilt, so histTot stays current.
		if (hFrame != null) // no summary window in tests
			hFrame.remove(hPanel);
		histTot = islParams.getSumHistogram();
		Histogram h = new Histogram(nSlices, Parameters.thrDiam);
		hPanel = h.getHistogramPanel(islParams, histTot);
		if (hFrame == null)
			return;
		hFrame.add(hPanel);
		hFrame.repaint();
		hFrame.revalidate();
	}
	
	/**
	 * Run procedure for user interaction
	 */
	public void run() {
		// Under Parameters.test, img and gt must already be set by the test constructor.
		if(!Parameters.test) {
			Processor processor = new Processor(mode);
			if(mode == RunningMode.VALIDATION) {
				gt = processor.getGT();
				// Reset current GT map
				GT.resetMap();
				try {
					// Any exception from the image request is treated as a cancel: the button is
					// restored and nothing runs.
					img = (IsletPlus) processor.getImg(gt.getStack().getSliceLabels());					
				} catch (Exception e) {
					// No need to raise error message, cancelled option
					startBtnEnable(startBtnString);
					return;
				}
			} else {
				try {
					img = (IsletPlus) processor.getImg();
					img.setAVProcessor(this);
					img.addClickListener(img.mouseSwitchContours);
				} catch (Exception e) {
					// No need to raise error message. Cancelled option
					startBtnEnable(startBtnString);
					return;
				}		
			}
		}

		if(img == null) throw new IllegalArgumentException("No images found");


		width = img.getWidth();
		height = img.getHeight();
		stackOut = new ImageStack(width, height);
		nSlices = img.getNSlices();
		// The worker starts only after the classifier has loaded. Only an IOException is reported
		// here.
		try {
			if (Parameters.useClassifier)
				classifier = new ClassifierLoader(classifierPath).getClassifier();
			else
				classifier = null;
			worker = new Worker();
			worker.execute();
		} catch (IOException e) {
			if(startBtnString != null) 
				startBtnEnable(startBtnString);
			// Wrong classification or classifierpath
			IJ.error("Classifier not found");
		}

	}

	/**
	 * Blocks until the worker ends. Failures are only printed, so the result may be null.
	 */
	public ImagePlus getValidationMap() {
		try {
			worker.get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
		return validation;
	}

	public int[] getHistogramData() {
		// Polls every 100 ms. The result is null in validation mode or when no row was counted.
		while(!worker.isDone()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return histTot;
	}

	private Calibration setCalibration(double pw, double magnif) {
		// Set calibration
		Calibration cal = new Calibration();
		cal.setUnit("\u00B5m");
		// Set pixel width and height
		cal.pixelWidth = pw / magnif;
		cal.pixelHeight = pw / magnif;
		return cal;
	}
	
	private JFrame getHistogramChart(JPanel histogramPanel, String title) {
		JFrame frame = new JFrame(title);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add(histogramPanel);
		frame.pack();
		// The frame is already visible on return; done() sets it visible again.
		frame.setVisible(true);
		return frame;
	}

	private JButton startBtn;

	private String startBtnString;
}
