package inputprocessor;

import ZalteTra.Parameters;

import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.Rectangle;

/**
 * Sizes of subsampled images.
 */
public class ResizeUtils {

    /**
     * @param img image
     * @param resize subsample by {@link Parameters#subSampling}
     * @return size of the image, subsampled when resize
     */
    public static Rectangle getDims(ImagePlus img, boolean resize) {
        int width = img.getWidth();
        int height = img.getHeight();
        if (resize) {
            width /= Parameters.subSampling;
            height /= Parameters.subSampling;
        }
        return new Rectangle(0, 0, width, height);
    }

    /**
     * @return the part of the image whose sides are multiples of subSampling
     */
    public static Roi getSubsamplingRoi(ImagePlus img, int subSampling) {
        return new Roi(0, 0, img.getWidth() - img.getWidth() % subSampling,
                img.getHeight() - img.getHeight() % subSampling);
    }
}
