package ZalteTra.util;

import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

/**
 * Converts normalized images (R, G, B float slices in [0, 1]) into colour images.
 */
public class RGB2Img {

  public static ColorProcessor stack2color(ImageStack stack) {
    ColorProcessor cp = new ColorProcessor(stack.getWidth(), stack.getHeight());
    for (int ch = 1; ch <= 3; ch++) {
      ImageProcessor fp = stack.getProcessor(ch).duplicate();
      fp.multiply(255.0);
      cp.setChannel(ch, fp.convertToByteProcessor(false));
    }
    return cp;
  }
}
