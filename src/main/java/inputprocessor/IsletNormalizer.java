/*
 * Normalizes a single colour image so it can be segmented, using background correction, colour
 * normalization, optional blue-channel removal and a brightness boost. getNormalized picks one of
 * three flows from static Parameters flags. Prenormalized input is only split into 0–1 float
 * channels. invertedFlow applies colour normalization before background correction, and the
 * default flow applies background correction first. removeBlue and adjustLevel are public and are
 * also called directly by ImageNormalizerWorker on float stacks. When a save path is set, the
 * default flow writes its intermediates as PNG files.
 */
package inputprocessor;

import ZalteTra.Parameters;
import ZalteTra.bgcorrector.BGCorrector;
import ZalteTra.bgcorrector.ParaboloidCorrector;
import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.LBR;
import ZalteTra.util.RGB2Img;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Class corrects pictures for uneven background and inhomogeneous colouring.
 */
public class IsletNormalizer {

    private final BGCorrector bgCorrector;
    private final ColorCorrector colCorrector;
    private final boolean normalize = false;
    private String path;
    
    public IsletNormalizer() {
        this.bgCorrector = new ParaboloidCorrector(Parameters.bgRadius, 
                Parameters.lightBackground, Parameters.bgPresmoothing, 
                Parameters.imgBorder);
        this.colCorrector = new ColorCorrector();
    }
    
    /**
     * A null path, the default, disables saving in getNormalized.
     */
    public void setSavePath(String path) {
        this.path = path;
    }
    
    /**
     * Writes the RGB rendering of lbr as <filename>_I.png and throws IllegalStateException when no
     * path is set.
     */
    private void saveLBR(LBR lbr, String filename) {
        if (this.path != null) {
            Path dir = Paths.get(this.path, "normalized/" + "background");
            if (!Files.exists(dir)) {
                try {
                    Files.createDirectories(dir);
                }
                catch (IOException e) {
                    IJ.showMessage("<html>Could not create directory<br>"
                                   + "for intenzity-normalized images</html>");
                }
            }
            final ImagePlus img = lbr.getRGBimg();
            final String fn = filename + "_I" + ".png";
            img.setTitle(filename);
            IJ.save(img, Paths.get(dir.toString(), fn).toString());
        }
        else {
            throw new IllegalStateException("Save path for normalized images"
                    + " not defined");
        }
    }
    
    /**
     * Does nothing when no path is set; a failed directory creation only shows a message, and the
     * save is still attempted.
     */
    private void saveColorNormalize(ImageStack image, String filename) {
        if (this.path != null) {
            final Path dir = Paths.get(this.path, "normalized/" + "color");
            if (!Files.exists(dir)) {
                try {
                    Files.createDirectories(dir);
                }
                catch (IOException e) {
                    IJ.showMessage("<html>Could not create directory<br>"
                                   + "for color-normalized images</html>");
                }
            }
            final ImagePlus img = new ImagePlus(filename + "_C", RGB2Img.stack2color(image));
            final String fn = filename + "_C" + ".png";
            IJ.save(img, Paths.get(dir.toString(), fn).toString());
        }
    }
    
    /**
     * Retitles the passed image to <label>_I, so the caller's image keeps that title afterwards.
     */
    private void saveImage(ImagePlus rgb, String label) {
        if (this.path != null) {
            Path dir = Paths.get(this.path, "normalized/" + "background");
            if (!Files.exists(dir)) {
                try {
                    Files.createDirectories(dir);
                }
                catch (IOException e) {
                    IJ.showMessage("<html>Could not create directory<br>"
                                   + "for intenzity-normalized images</html>");
                }
            }
            final String title = label + "_I";
            rgb.setTitle(title);
            IJ.save(rgb, Paths.get(dir.toString(), title + ".png").toString());
        }
        else {
            throw new IllegalStateException("Save path for normalized images"
                    + " not defined");
        }
    }
    
    /**
     * The input must have a ColorProcessor for the prenormalized flow. That flow and the default
     * one return a three-slice stack, and invertedFlow returns whatever bgCorrector produces.
     */
    public ImagePlus getNormalized (ImagePlus input) {
        // Prenormalized images skip correction, blue removal and level adjustment; each channel is
        // scaled to 0–1, e.g. 255 becomes 1.0 and 128 about 0.502.
        if (Parameters.prenormalized) {
            final ImageStack result = new ImageStack(input.getWidth(),
                                                     input.getHeight());
            ColorProcessor ip = (ColorProcessor) input.getProcessor();
            for (int i = 0; i < 3; i++) {
                final FloatProcessor fp =
                        ip.getChannel(i + 1, null).convertToFloatProcessor();
                fp.multiply(1/255.0);
                result.addSlice(fp);
            }
            return new ImagePlus(input.getTitle(), result);
        }
        
        // Colour normalization runs first, and its channels are converted to 8-bit without scaling
        // and packed back into an RGB image for the background corrector.
        if (Parameters.invertedFlow) {
            ImageStack tmp = colCorrector.normalize(input);
            ColorProcessor cp = new ColorProcessor(input.getWidth(),
                                                   input.getHeight());
            for (int i = 0; i < 3; i++) {
                cp.setChannel(i + 1, (ByteProcessor) tmp.getProcessor(i + 1).convertToByte(false));
            }
            ImagePlus img = bgCorrector.correct(new ImagePlus(input.getTitle(), cp));
            if (Parameters.dropBlue) {
                removeBlue(img);
            }
            adjustLevel(img);
            return img;
        }
        
        // In the default flow the background-corrected image is what gets saved as the intensity
        // intermediate, before colour normalization.
        ImagePlus tmp = bgCorrector.correct(input);
        LBR lbr = new LBR(tmp, false);
        if (Parameters.imgBorder > 0) {
            lbr.edgeCorrector(Parameters.imgBorder);
        }
        ImageStack result = colCorrector.normalize(lbr);
        if (this.path != null) {
            saveImage(tmp, input.getTitle());
            saveColorNormalize(result, input.getTitle());
        }
        // The colour-normalized stack, not the corrected RGB image, is what gets blue removal,
        // level adjustment and is returned.
        ImagePlus img = new ImagePlus(input.getTitle(), result);
        if (Parameters.dropBlue) {
            removeBlue(img);
        }
        adjustLevel(img);
        return img;
    }
    
    /**
     * Method drops the blue component.
     * Uses brute force...
     * @param rgb The colour image to be treated.
     */
    public void removeBlue(ImagePlus rgb) {
        // For 24-bit RGB, blue is channel 3 of the ColorProcessor; any other depth is treated as a
        // stack whose third slice is blue.
        if (rgb.getBitDepth() == 24) {
            ColorProcessor cp = (ColorProcessor) rgb.getProcessor();
            ByteProcessor bluep = cp.getChannel(3, null);
            bluep.set(0.0);
            cp.setChannel(3, bluep);
        }
        else {
            ImageStack stack = rgb.getStack();
            ImageProcessor ip = stack.getProcessor(3);
            ip.set(0.0);
            stack.setProcessor(ip,3);
        }
    }
    
    /**
     * Each grey pixel is 0.2989 R + 0.5870 G + 0.1140 B, the common luma weights; e.g. channels
     * 1.0, 0.5, 0.0 give about 0.592. The output is always a float image.
     */
    private ImagePlus rgb2gray(ImagePlus rgb) {
        ImageProcessor gp = new FloatProcessor(rgb.getWidth(), rgb.getHeight());
        ImageProcessor[] ip = new ImageProcessor[3];
        // Bit depth 32 means a three-slice float stack read slice by slice; otherwise the
        // processor must be a ColorProcessor.
        if (rgb.getBitDepth() == 32) {
            ImageStack stack = rgb.getStack();
            for (int i = 0; i < 3; i++)  {
                ip[i] = stack.getProcessor(i + 1);
            }
        }
        else {
            ColorProcessor cp = (ColorProcessor) rgb.getProcessor();
            for (int i = 0; i < 3; i++)  {
                ip[i] = cp.getChannel(i + 1, null);
            }
        }
        for (int i = 0; i < gp.getPixelCount(); i++) {
            final double pix = 0.2989 * ip[0].getf(i) +
                               0.5870 * ip[1].getf(i) +
                               0.1140 * ip[2].getf(i); //conversion weights
            gp.setf(i, (float) pix);
        }
        return new ImagePlus(rgb.getTitle(), gp);
    }
    
    /**
     * Method raises the intenzity level of slice, so it is bright
     * enough to be segmented. Uses brute force...
     * @param rgb The colour image to be treated
     */
    public void adjustLevel(ImagePlus rgb) {
        // The threshold is on the 0–1 scale of normalized float stacks.
        final double meanThr = 0.7647058823529411; //= 195
        ImagePlus grey = rgb2gray(rgb);
        ImageStatistics stats = grey.getStatistics();
        final double meanGS = stats.mean;
        // Only images darker than the threshold are scaled, by the ratio that would bring the grey
        // mean to it. For example, mean 0.51 gives scale 1.5, and a pixel at 0.8 becomes 1.2 and
        // is capped at 1.0, so the final mean can stay below the threshold.
        if (meanGS <  meanThr) {
            final double scale =  meanThr / meanGS;
            ImageStack stack = rgb.getStack();
            // Reads slices 1 to 3 of the stack, so the image must hold at least three slices.
            for (int i = 0; i < 3; i++) {
                ImageProcessor proc = stack.getProcessor(i + 1);
                proc.multiply(scale);
                proc.max(1.0);
                stack.setProcessor(proc, i + 1);
            }
        }
    }
}//class end
