/*
 * Runs islet analysis over every slice of an image stack on a Swing background thread and builds a
 * binary mask stack. Each slice is either corrected, colour-normalized and segmented with a Weka
 * classifier or, when there is no classifier, taken directly as a mask. The mask is then inverted,
 * hole-filled, saved and handed to RoiGetter, which adds outlines to one overlay on the input
 * image. ImageJ's static results table is shared with the helpers: the constructor sets its
 * headings, doInBackground clears it, and its row count decides when islet parameters are
 * evaluated and CSV rows are written. done() runs on the event thread and shows the diameter
 * histogram in ANALYSIS mode.
 */
package inputprocessor;

import ZalteTra.IsletParameters;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.ParticleFilter;
import ZalteTra.RunningMode;
import ZalteTra.bgcorrector.BGCorrector;
import ZalteTra.bgcorrector.ParaboloidCorrector;
import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.LBR;
import ZalteTra.util.RGB2Img;
import ZalteTra.util.ResultWriter;
import ZalteTra.util.RiccordiCSV;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.Binary;
import ij.process.ImageProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.SwingWorker;

import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.SwingWrapper;

import segmentation.WekaGCSegmenter;

import weka.classifiers.AbstractClassifier;

public class AnalyzerWorker extends SwingWorker<ImagePlus, Void>{
    /**
     * Set in done() from get(); stays null unless the worker finished without error or
     * cancellation.
     */
    ImagePlus result;
    private final ImagePlus img;
    private ImageStack stackOut;
    private final BGCorrector bgCorrector;
    private final ColorCorrector colCorrector;
    private final ParticleFilter filter;
    private final int nSlices;
    private AbstractClassifier classifier;
    private final int width;
    private final int height;
    /**
     * Overwritten after each slice that has results and replaced by the whole-run evaluation in
     * ANALYSIS mode; null if no slice ever produced results.
     */
    private int[] histRic;
    private final RunningMode mode;
    private int cnt = 0;
    private ImageCanvas canvas;
    
    /**
     * A null classifier selects the path that treats each input slice as an existing segmentation.
     * In ANALYSIS mode the CSV header is written here, before any rows from doInBackground.
     */
    public AnalyzerWorker(ImagePlus img, AbstractClassifier classifier, 
            RunningMode mode) {
        this.bgCorrector = new ParaboloidCorrector(Parameters.bgRadius, 
                Parameters.lightBackground, Parameters.bgPresmoothing, 
                Parameters.imgBorder);
        this.colCorrector = new ColorCorrector();
        this.filter = new ParticleFilter(Parameters.dXpixNorm, 
                Parameters.dXpixNorm, Parameters.optMagnif);
        if (img == null) {
            throw new IllegalArgumentException("input parameter equal to null");
        }
        else {
            this.img = img;
        }
        this.width = img.getWidth();
        this.height = img.getHeight();
        this.stackOut = new ImageStack(width, height);
        this.classifier = classifier;
        this.mode = mode;
        this.nSlices = img.getNSlices();
        // Makes sure ImageJ's global results table exists and has default headings before the
        // worker runs; its rows are cleared later in doInBackground.
        ResultsTable rt = Analyzer.getResultsTable();
        if (rt == null) {
            rt = new ResultsTable();
        }
        rt.setDefaultHeadings();
        Analyzer.setResultsTable(rt);
        if (mode == RunningMode.ANALYSIS) {
            RiccordiCSV.csvWriteHeader();
        }
    }
    
    public AnalyzerWorker(ImagePlus img, RunningMode mode) {
        this(img, null, mode);
    }
    
    /**
     * Microns per pixel are the pixel width divided by the magnification, e.g. pw 6.45 and magnif
     * 10 give 0.645 µm on both axes.
     */
    private Calibration setCalibration(double pw, double magnif) {
        Calibration cal = new Calibration();
        cal.setUnit("µm");
        cal.pixelWidth = pw/magnif;
        cal.pixelHeight = pw/magnif;
        return cal;
    }
    
    /**
     * A cancelled run still returns the partial mask stack, but get() in done() then throws
     * CancellationException instead of delivering it.
     */
    @Override
    protected ImagePlus doInBackground() throws Exception {
        final boolean normalize = false;
        final ImageStack stackIn = img.getStack();
        final Overlay overlay = new Overlay();
        // A fresh overlay is attached so that ROIs from every slice accumulate on a single
        // overlay.
        img.setOverlay(overlay);
        final Calibration cal = setCalibration(Parameters.dXpixNorm, 
                Parameters.optMagnif);
        final IsletParameters islParams = new IsletParameters(cal,
                Parameters.thrDiam);
        ResultsTable rt = Analyzer.getResultsTable();
        if (rt == null) {
            rt = new ResultsTable();
        }
        // The counter is not reset between slices, so once any slice yields rows, every later
        // slice also evaluates parameters and writes a CSV row.
        rt.reset();
        rt.setDefaultHeadings();
        Binary filler = new Binary();
        filler.setup("fill holes", null);
        // Stack processors are 1-based, hence idx + 1; the 0-based idx goes to paramsEval.
        for (int idx = 0; idx < nSlices && !isCancelled(); idx++) {
            ImagePlus segmented;
            if (classifier != null) {
                LBR lbr = new LBR(stackIn.getProcessor(idx + 1),
                                  Parameters.inventBlue, normalize);
                if (Parameters.imgBorder > 0) {
                    lbr.edgeCorrector(Parameters.imgBorder);
                }
                lbr = bgCorrector.correct(lbr);
                final ImageStack result = colCorrector.normalize(lbr);
                ImagePlus normalized = new ImagePlus(stackIn.
                                           getSliceLabel(idx + 1), result);
                ImageProcessor ip = RGB2Img.stack2color(result);
                // Replaces the displayed input slice with its normalized colour version, which
                // changes the caller's image.
                if (Parameters.showNormalized) {
                    stackIn.setProcessor(ip, idx + 1);
                    img.setStack(stackIn);
                }
                WekaGCSegmenter segmenter =
                        new WekaGCSegmenter(classifier, width, height);
                segmented = segmenter.getSegmentation(normalized);
            }
            else {
                // Without a classifier the slice is converted to 8-bit without scaling and used as
                // the mask.
                segmented = new ImagePlus(stackIn.getSliceLabel(idx + 1),
                                          stackIn.getProcessor(idx + 1).convertToByte(false));
            }
            segmented.setCalibration(cal);
            ImageProcessor ips = segmented.getProcessor();
            ips.invert(); //invert because of filling holes
            filler.run(ips);
            // The stored mask is the inverted, hole-filled processor, not the raw segmentation.
            stackOut.addSlice(segmented.getTitle(), ips);
            ResultWriter.saveImage(segmented, Key.OUTPUT_A, "val");
            RoiGetter roiGetter = new RoiGetter(segmented, overlay, Parameters.thrDiam, idx + 1);
            roiGetter.getRois();
            if (rt.getCounter() > 0) {
                islParams.paramsEval(idx);
                histRic = islParams.hDiam;
                ResultWriter.csvWrite(RiccordiCSV.csvCellProcessors(),
                                      RiccordiCSV.csvData(segmented.getTitle(),
                                                          null,
                                                          null,
                                                          true));
            }
        }
        // The overload without a slice index runs once, and its hDiam replaces the last per-slice
        // histogram.
        if (mode == RunningMode.ANALYSIS && rt.getCounter() > 0) {
                islParams.paramsEval();
                histRic = islParams.hDiam;
        }
                
        return new ImagePlus(img.getTitle(), stackOut);
    }
    
    @Override
    protected void done() {
        try {
            // get() rethrows a failure of doInBackground as ExecutionException, whose cause is
            // shown to the user below.
            result = get();
            if (mode == RunningMode.ANALYSIS) {
            // histRic is null only when no slice produced results-table rows, which is reported as
            // a threshold problem.
            if (histRic != null) {
                CategoryChart chart = new Histogram().getHistogram(histRic, "Histogram of Islet diameters");
                JFrame h = new SwingWrapper(chart).displayChart();
                h.setTitle("Histogram");
                h.addKeyListener(IJ.getInstance());
                h.setVisible(true);
                WindowManager.addWindow(h);
            }
            else {
                IJ.error("No islets found, check threshold");
            }
          } //mode check end
        } catch (InterruptedException | CancellationException ex) {
            // Interruption and cancellation are only logged; result stays null.
            ex.printStackTrace();
        } catch (ExecutionException ex) {
            ex.printStackTrace();
            IJ.error("Analysis failed: " + ex.getCause());
        } //catch end
    } //done end
    
    public ImagePlus getSegmented() {
        return result;
    }
    
    public int[] getHistogram() {
        return histRic;
    }
}//class end
