package ZalteTra.colorcorrector;

import ZalteTra.util.LBR;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import velmevia.BkgMean;

/**
 * Colour normalization: each colour channel is divided by its background mean.
 */
public class ColorCorrector {

    /**
     * @param lbr image in LBR colour space
     * @return the current slice as R, G, B float slices in [0, 1], background about 1
     */
    public ImageStack normalize(LBR lbr) {
        final int width = lbr.getWidth();
        final int height = lbr.getHeight();
        final double[][] rgb = lbr.getRGBarray();
        final FloatProcessor[] channels = new FloatProcessor[3];
        final ImageStack stack = new ImageStack(width, height);
        for (int ch = 0; ch < 3; ch++) {
            channels[ch] = new FloatProcessor(width, height, rgb[ch]);
            stack.addSlice(channels[ch]);
        }
        final BkgMean bkg = new BkgMean(new ImagePlus("RGB", stack));
        for (FloatProcessor fp : channels) {
            final double mean = bkg.getMean(fp);
            final float[] pixels = (float[]) fp.getPixels();
            for (int i = 0; i < pixels.length; i++) {
                final float v = (float) (pixels[i] / mean);
                pixels[i] = !(v > 0) ? 0 : (v > 1 ? 1 : v);
            }
            fp.resetMinAndMax();
        }
        return stack;
    }

    /**
     * @param rgb colour image
     * @return the normalized image as R, G, B float slices in 0-255
     */
    public ImageStack normalize(ImagePlus rgb) {
        final ImageStack stack = normalize(new LBR(rgb, false));
        for (int ch = 1; ch <= 3; ch++) {
            stack.getProcessor(ch).multiply(255.0);
        }
        return stack;
    }
}
