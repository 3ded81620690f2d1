package ZalteTra.bgcorrector;

import ZalteTra.util.LBR;

import ij.ImagePlus;
import ij.plugin.filter.BackgroundSubtracter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 * Background correction by ImageJ's {@link BackgroundSubtracter} with the sliding paraboloid.
 */
public class ParaboloidCorrector implements BGCorrector {
    private final double radius;
    private final boolean lightBackground;
    private final boolean presmoothing;

    /**
     * @param radius curvature radius of the paraboloid, larger than an islet, px
     * @param lightBackground the images have a light background
     * @param presmoothing smooth the image before the background is computed
     * @param border image border, px; the callers correct it in the LBR image
     *        ({@link LBR#edgeCorrector(int)})
     */
    public ParaboloidCorrector(double radius, boolean lightBackground, boolean presmoothing, int border) {
        this.radius = radius;
        this.lightBackground = lightBackground;
        this.presmoothing = presmoothing;
    }

    @Override
    public ImagePlus correct(ImagePlus rgb) {
        ImageProcessor ip = rgb.getProcessor().duplicate();
        new BackgroundSubtracter().rollingBallBackground(ip, radius, false,
                lightBackground, true, presmoothing, true);
        return new ImagePlus(rgb.getTitle(), ip);
    }

    /**
     * Flattens the L channel of every slice: L is divided by its background
     * and multiplied by the background's mean.
     */
    @Override
    public LBR correct(LBR lbr) {
        for (int i = 0; i < lbr.getNSlices(); i++) {
            FloatProcessor l = (FloatProcessor) lbr.getSlice(i).getProcessor(1);
            FloatProcessor bg = (FloatProcessor) l.duplicate();
            new BackgroundSubtracter().rollingBallBackground(bg, radius, true,
                    lightBackground, true, presmoothing, true);
            final double mean = bg.getStatistics().mean;
            for (int p = 0; p < l.getPixelCount(); p++) {
                final float b = bg.getf(p);
                if (b > 0) {
                    l.setf(p, (float) (l.getf(p) / b * mean));
                }
            }
        }
        return lbr;
    }
}
