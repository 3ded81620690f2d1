package ZalteTra.bgcorrector;

import ZalteTra.util.LBR;

import ij.ImagePlus;

/**
 * Corrects uneven background.
 */
public interface BGCorrector {

    /**
     * @param rgb colour image, left unchanged
     * @return new image with an even background
     */
    ImagePlus correct(ImagePlus rgb);

    /**
     * @param lbr image in LBR colour space
     * @return the image with an even L channel
     */
    LBR correct(LBR lbr);
}
