package inputprocessor;

import ZalteTra.GT;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.measure.Measurements;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

/**
 * Finds the islets (pixels of the islet label) of a label image: their outlines
 * go into an overlay, their areas into the system results table.
 */
public class RoiGetter {
    private final ImagePlus img;
    private final Overlay overlay;
    private final double thrDiam;
    private final int slice;

    /**
     * Every slice of img, each outline at its slice
     * @param img label images
     * @param overlay overlay to draw the outlines in
     * @param thrDiam smallest islet diameter in the image's calibrated units
     */
    public RoiGetter(ImagePlus img, Overlay overlay, double thrDiam) {
        this(img, overlay, thrDiam, 0);
    }

    /**
     * One image, shown as a slice of a stack
     * @param slice the outlines' slice in the overlay
     */
    public RoiGetter(ImagePlus img, Overlay overlay, double thrDiam, int slice) {
        this.img = img;
        this.overlay = overlay;
        this.thrDiam = thrDiam;
        this.slice = slice;
    }

    public void getRois() {
        final Calibration cal = img.getCalibration();
        final double minArea = Math.PI * thrDiam * thrDiam / 4.0 / (cal.pixelWidth * cal.pixelHeight);
        final int isl = GT.map.get(GT.ISL);
        final ImageStack stack = img.getStack();
        final RoiManager manager = new RoiManager(true);
        for (int s = 1; s <= stack.getSize(); s++) {
            ImageProcessor ip = stack.getProcessor(s);
            ip.setThreshold(isl, isl, ImageProcessor.NO_LUT_UPDATE);
            manager.reset();
            ParticleAnalyzer.setRoiManager(manager);
            ParticleAnalyzer pa = new ParticleAnalyzer(ParticleAnalyzer.ADD_TO_MANAGER,
                    Measurements.AREA, Analyzer.getResultsTable(), minArea, Double.POSITIVE_INFINITY);
            pa.setHideOutputImage(true);
            pa.analyze(img, ip);
            for (Roi roi : manager.getRoisAsArray()) {
                roi.setPosition(slice > 0 ? slice : s);
                overlay.add(roi);
            }
        }
        manager.dispose();
    }
}
