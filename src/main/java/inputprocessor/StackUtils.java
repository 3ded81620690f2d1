package inputprocessor;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ImageProcessor;

/**
 * Crops and resizes images to one size, without interpolation, so that
 * images and ground truth stay aligned pixel by pixel.
 */
public class StackUtils {
    private final Roi area;
    private final boolean resize;
    private final int width;
    private final int height;

    /**
     * @param area part of the images to keep, null for all
     * @param resize crop and resize, else keep the images as they are
     * @param width width after resizing
     * @param height height after resizing
     */
    public StackUtils(Roi area, boolean resize, int width, int height) {
        this.area = area;
        this.resize = resize;
        this.width = width;
        this.height = height;
    }

    public ImageProcessor resize(ImagePlus img) {
        ImageProcessor ip = img.getProcessor();
        if (!resize) {
            return ip;
        }
        if (area != null) {
            ip.setRoi(area);
            ip = ip.crop();
        }
        ip.setInterpolationMethod(ImageProcessor.NONE);
        return ip.resize(width, height);
    }
}
