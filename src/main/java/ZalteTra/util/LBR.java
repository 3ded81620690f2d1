package ZalteTra.util;

import ZalteTra.colorcorrector.BlueChannel;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatBlitter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 * Converts image into LBR color space: L (sum of the colour channels), Blue ratio, Red ratio
 *
 */
public class LBR {

  /**
   * One stack per input slice, each holding three float slices in fixed order: 1 = L, 2 = Br, 3 =
   * Rr.
   */
  private ImageStack[] lbr;
  /**
   * Numbers follow ColorProcessor channel numbering: 1 red, 2 green, 3 blue.
   */
  private enum Channel { RED(1), GREEN(2), BLUE (3);
        private final int channel;
        Channel(int channel) {
            this.channel = channel;
        }
        public int toInt() {
            return channel;
        }}
  private enum RBChannel { RED(1), BLUE (3);
        private final int channel;
        RBChannel(int channel) {
            this.channel = channel;
        }
        public int toInt() {
            return channel;
        }}
  private int sliceIdx = 0;
  private final int nSlices;
  private boolean normalize;
  private boolean takeGreen;

  /**
   * Construct LBR from ImagePlus.
    * @param img ImagePlus
   * @param inventBlue use Green instead of Blue
   */
  public LBR(ImagePlus img, boolean inventBlue){
    this(img, inventBlue, false);
  }

  /**
   * Construct LBR from ImagePlus.
   * @param img ImagePlus
    * @param inventBlue use Green instead of Blue
   * @param normalize do normalization; L is scaled by 1/255
   */
  public LBR(ImagePlus img, boolean inventBlue, boolean normalize){
    this.normalize = normalize;
    // Every slice must be RGB, because each processor is cast to ColorProcessor.
    nSlices = img.getImageStackSize();
    lbr = new ImageStack[nSlices];
    ImageStack img_stack = img.getStack();
    for(int i = 0; i < nSlices; i ++)
        lbr[i] = convertor((ColorProcessor) img_stack.getProcessor(i+1), inventBlue);
  }

  /**
   * Constructor supplied with ImageProcessor.
   * Used for open slice conversion.
    * @param ip current ImageProcessor
   * @param inventBlue use Green instead of Blue from current ImagePlus
   * @param normalize do normalization; L is scaled by 1/255
   */
  public LBR(ImageProcessor ip, boolean inventBlue, boolean normalize){
    this.lbr = new ImageStack[1];
    this.normalize = normalize;
    // nSlices stays 0 here, but getNSlices reads lbr.length and so returns 1.
    this.nSlices = 0;
    this.lbr[0] = convertor((ColorProcessor) ip, inventBlue);
  }

  /**
   * LBR colour ratio component.
   * Colour channel is divided by L.
    * @param ip one channel of the colour image
   * @param L FloatProcessor with luminance
   * @return colour ratio component
   */
  private FloatProcessor getColorWeight(ByteProcessor ip, FloatProcessor L){
    FloatProcessor cp = ip.convertToFloatProcessor();
    FloatBlitter blitter = new FloatBlitter(cp);
    // Black pixels have L = 0, so their ratio depends on how the blitter handles division by zero.
    blitter.copyBits(L, 0, 0, Blitter.DIVIDE);
    return cp;
  }

  /**
   * Calculates L for the LBR representation.
    * @param in Color image to be converted
   * @param takeGreen take Green for L instead of Blue
   * @return Luminance
   */
  private FloatProcessor getL(ColorProcessor in, boolean takeGreen){
    FloatProcessor out = in.getChannel(Channel.GREEN.toInt(), null).convertToFloatProcessor();
    FloatBlitter blitter = new FloatBlitter(out);
    // Without blue, L = R + 2G; for R=100, G=50 that gives L=200.
    if (takeGreen)
      out.multiply(2.0);
    else {
        FloatProcessor b = in.getChannel(Channel.BLUE.toInt(), null).convertToFloatProcessor();
        blitter.copyBits(b, 0, 0, Blitter.ADD);
    }
    FloatProcessor r = in.getChannel(Channel.RED.toInt(), null).convertToFloatProcessor();
    blitter.copyBits(r, 0, 0, Blitter.ADD);
    return out;
  }

  /**
   * Converts image into LBR color space: L, Blue ratio, Red ratio.
   * L = R + G + B
   * Br = B/(R+G+B)
   * Rr = R/(R+G+B)
   * If Green is taken instead of Blue, G replaces B in all formulas.
    * @param ip RGB image
   * @param inventBlue use Green instead of Blue
   * @return LBR image
   */
  private ImageStack convertor(ColorProcessor ip, boolean inventBlue){
    // This is set on every conversion, so after the stack constructor it reflects the last slice
    // only.
    takeGreen = new BlueChannel(ip).isMissing(inventBlue);
      
    ByteProcessor Rp = ip.getChannel(Channel.RED.toInt(), null);
    ByteProcessor Gp = ip.getChannel(Channel.GREEN.toInt(), null);
    ByteProcessor Bp = ip.getChannel(Channel.BLUE.toInt(), null);
    FloatProcessor Lp = getL(ip, takeGreen);
    // The ratios are taken before L is scaled, so they stay in 0..1 regardless of normalize. For
    // R=100, G=50, B=50: L=200, Rr=0.5, Br=0.25.
    FloatProcessor Rrp = getColorWeight(Rp, Lp);
    FloatProcessor Brp = takeGreen ? getColorWeight(Gp, Lp) : getColorWeight(Bp, Lp);

    if(normalize)
      Lp.multiply(1/255.0);
    
    float[] L = (float[]) Lp.getPixels();
    float[] Rr= (float[]) Rrp.getPixels();
    float[] Br = (float[]) Brp.getPixels();
    ImageStack lbr = new ImageStack(ip.getWidth(), ip.getHeight());

    // getComponent, getGreen and getRGBarray rely on this slice order.
    lbr.addSlice("L", L);
    lbr.addSlice("Br", Br);
    lbr.addSlice("Rr", Rr);
    return lbr;
  }

  /**
   * Edge correction. All LBR channels but for L on the edges (with some margin) are set to 33%.
    * @param edge edge in px
   */
  public void edgeCorrector(int edge){
    // Only the first stack is changed. Processors 2 and 3 (Br, Rr) get 0.33, close to the 1/3
    // ratio of a grey pixel where R=G=B, and L is left as is.
    int w = lbr[0].getWidth();
    int h = lbr[0].getHeight();
    for(int i = 1; i < 3; i ++) {
      FloatProcessor fp = new FloatProcessor(w, h);
      fp.set(0.33);
      FloatProcessor rc = (FloatProcessor) lbr[0].getProcessor(i + 1);
      rc.setRoi(edge, edge, w - 2 * edge - 1, h - 2 * edge - 1);
      Blitter blitter = new FloatBlitter(fp);
      blitter.copyBits(rc.crop(), edge, edge, Blitter.COPY);
      lbr[0].setProcessor(fp, i + 1);
    }
  }

  /**
   * Constructing image compatible for Weka classifier.
    * @return current slice
   */
  public ImageStack getCurrentSlice(){
    return getSlice(sliceIdx);
  }

  /**
   * Check for a missing blue channel.
    * @return true if Green instead of Blue is needed.
   */
  public boolean usesGreenForBlue(){ return takeGreen;}

  public int getNSlices(){
    return lbr.length;
  }
  /**
   * Constructing image compatible for Weka classifier.
   * @param index of the image that should be selected
   * @return given image
   */
  public ImageStack getSlice(int index){
    return lbr[index];
  }

  public void setSliceIdx(int sliceIdx){
    // Only the upper bound is clamped; a negative index is stored unchanged.
    this.sliceIdx = sliceIdx<lbr.length ? sliceIdx : lbr.length - 1;
  }

  public void setSlice(ImageStack slice){
    // A replacement stack must keep the L, Br, Rr slice layout.
    lbr[sliceIdx] = slice;
  }

  /**
   * Full-size color component image for correct screen output.
    * @param lbr full LBR image stack
   * @param proc channel number
   * @return full-size one-channel image
   */
  private ByteProcessor getComponent(ImageStack lbr, int proc) {
    FloatProcessor L = (FloatProcessor) lbr.getProcessor(1).duplicate();
    FloatProcessor Cr = (FloatProcessor) lbr.getProcessor(proc).duplicate();
    FloatBlitter bl = new FloatBlitter(Cr);
    bl.copyBits(L, 0, 0, Blitter.MULTIPLY);
    // Values above 1 are clamped to 1, which assumes a normalized L. With L=0.784 and Rr=0.5, red
    // is 0.392*255, or about 100.
    Cr.max(1.0);
    Cr.multiply(255.0);
    ByteProcessor Crb = Cr.convertToByteProcessor(false);
    return Crb;
  }

  /**
   * Calculates RGB from LBR format.
    * @param lbr LBR image stack
   * @param R red channel
   * @param B blue channel
   * @return green channel
   */
  private ByteProcessor getGreen(ImageStack lbr, ByteProcessor R, ByteProcessor B){
    FloatProcessor L = (FloatProcessor) lbr.getProcessor(1).duplicate();
    FloatProcessor Br= (FloatProcessor) lbr.getProcessor(2).duplicate();
    FloatProcessor Rr = (FloatProcessor) lbr.getProcessor(3).duplicate();
    for(int i = 0; i < L.getPixelCount(); i ++)
      L.setf(i, L.getf(i)*(1.f - Br.getf(i) - Rr.getf(i)));
    // Values below 0 are raised to 0 before the byte conversion.
    L.min(0.0);
    L.getStatistics();
    L.multiply(255.0);
    ByteProcessor Lc = L.convertToByteProcessor(false);
    return Lc;
  }



  /**
   * Reconstructs image from LBR format.
   * R = Rr*L
   * G = L*(1 - Rr - Br)
   * B = Br*L
    * @return RGB image/slice
   */
  public ImageProcessor getRGBSlice(){
    ByteProcessor Rbp = getComponent(lbr[sliceIdx], 3);
    ByteProcessor Bbp = getComponent(lbr[sliceIdx], 2);
    ByteProcessor Gbp = getGreen(lbr[sliceIdx], Rbp, Bbp);
    ColorProcessor ip = new ColorProcessor(Gbp.getWidth(), Gbp.getHeight());
    ip.setChannel(1, Rbp);
    ip.setChannel(2, Gbp);
    ip.setChannel(3, Bbp);
    return ip;
  }

  /**
   * Current RGB image in the form of ImagePlus.
    * @return RGB image
   */
  public ImagePlus getRGBimg(){
    return new ImagePlus("RGB", getRGBSlice());
  }

  public ImagePlus getRGBimg(String title){
      ImagePlus img = getRGBimg();
      img.setTitle(title);
      return img;
  }

  /**
   * Current RGB image in the form of pixel arrays.
    * @return RGB image
   */
  public double[][] getRGBarray(){
    float[] L = (float[]) lbr[sliceIdx].getPixels(1);
    float[] Br = (float[]) lbr[sliceIdx].getPixels(2);
    float[] Rr = (float[]) lbr[sliceIdx].getPixels(3);
    int n = L.length;
    double[][] rgb = new double[3][n];
    for(int k = 0; k < n; k ++){
      // No clamping or 0..255 scaling here; values are in the units of L, so normalized or raw as
      // built.
      double r = Rr[k]*L[k];
      double b = Br[k]*L[k];
      rgb[0][k] = r;
      rgb[1][k] = L[k] - r - b;
      rgb[2][k] = b;
    }
    return rgb;
  }

  /**
   * All stacks share the first slice's size.
   */
  public int getWidth() {
    return lbr[0].getWidth();
  }

  public int getHeight() {
    return lbr[0].getHeight();
  }
}
