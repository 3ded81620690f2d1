package genex.lib.imagereader;

import ij.ImagePlus;

/**
 * Reads input images one after the other.
 */
public interface ImageReader {

    /**
     * @return number of images to read
     */
    int getNImages();

    /**
     * @return the next image, null after the last one
     */
    ImagePlus getImage();
}
