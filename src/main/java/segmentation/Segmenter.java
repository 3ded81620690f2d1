package segmentation;

import ij.ImagePlus;

/**
 * Segmenter interface
 */
public interface Segmenter {

	/**
	 * Returns the segmentation
	 * @param img Image for segmentation
	 * @return Segmented image
	 */
	public abstract ImagePlus getSegmentation(ImagePlus img);
}
