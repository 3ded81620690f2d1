/*
 * Measures the mean of a float image over a mask taken from a reference image. The constructor
 * thresholds the reference's green channel with ImageJ's Intermodes method and builds a mask in
 * which the selected pixels are 255 and the rest are 0. getMean then applies that mask before
 * taking statistics. The mask must therefore come from an image of the same size as the images
 * measured.
 */
package velmevia;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.process.AutoThresholder;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageStatistics;

/**
 * 
 * Calculates the mean intensity for green only (calculate mean for other channels: copy this
 * and change the GREEN CH constant)
 */
public class BkgMean {

    /**
     * Green is channel 2 for getChannel and slice 2 of a channel stack.
     */
    private static final int GREEN_CH = 2;
    private static final int PERC_LOW = 3;
    private static final int PERC_HIGH = 90;
    private static final int BKG_VAL = 0;
    private static final int FG_VAL = 1;

    private ImagePlus mask;
    int size;

    // Get a threshold for green channel
    private int getThr(ByteProcessor ip) {
        ImageStatistics stats = ip.getStatistics();
        return new AutoThresholder().getThreshold(AutoThresholder.Method.Intermodes, stats.histogram);
    }
    
    public BkgMean (ImagePlus img) {
        size = img.getWidth() * img.getHeight();
        
        // Prepare data for mask
        ByteProcessor ip = null;
        // A 24-bit RGB image is split directly; any other image must have a second stack slice,
        // which is converted to 8 bits for the histogram.
        if (img.getBitDepth() == 24) {
            ip = ((ColorProcessor) img.getProcessor()).getChannel(GREEN_CH, null);
        } else {
            ip = img.getStack().getProcessor(GREEN_CH).convertToByteProcessor();
        }
        
        // Make mask
        int thr = getThr(ip);
        byte[] maskarray = new byte[size];
        // The comparison flips with ImageJ's black background setting. Example, thr 40 with black
        // background: a pixel of 39 gets 0 and is left out, while 40 gets 255 and is measured.
        if (Prefs.blackBackground) {
            for (int i = 0; i < size; i++) {
                maskarray[i] = (byte) ((ip.get(i)) < thr ? BKG_VAL : 255);
            }
        } else {
            for (int i = 0; i < size; i++) {
                maskarray[i] = (byte) ((ip.get(i)) > thr ? BKG_VAL : 255);
            }
        }
        // Make background mask
        ByteProcessor mp = new ByteProcessor(img.getWidth(), img.getHeight(), maskarray);
        mask = new ImagePlus("mask", mp);
    }
    
    public double getMean(FloatProcessor fp) {
        // Measure on this mask
        fp.setMask(mask.getProcessor());
        ImageStatistics stats = fp.getStatistics();
        return stats.mean;
    }
    
    public double getMean(ImageStack stack) {
        // Slice 2 of the stack is measured, and it must hold a FloatProcessor.
        return getMean((FloatProcessor) stack.getProcessor(GREEN_CH));
    }
}
