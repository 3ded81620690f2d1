/*
 * Prepares a colour image stack for segmentation on a background thread and produces one
 * normalized float-stack image per input slice. Each slice is background-corrected, edge-corrected
 * and colour-normalized. It then goes through IsletNormalizer for optional blue removal and
 * brightness raising. When a save path is set before execute(), the background-corrected and
 * colour-normalized intermediates are written as PNG files under normalized/background and
 * normalized/color. Results build up in a list that getResult() exposes while the worker runs.
 */
package inputprocessor;

import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.bgcorrector.BGCorrector;
import ZalteTra.bgcorrector.ParaboloidCorrector;
import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.LBR;
import ZalteTra.util.RGB2Img;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Class corrects pictures for uneven background and inhomogeneous colouring
 * offline.
 */
public class ImageNormalizerWorker extends SwingWorker<List<ImagePlus>, Void> {
    private final ImagePlus img;
    private final BGCorrector bgCorrector;
    private final ColorCorrector colCorrector;
    /**
     * Filled slice by slice from the worker thread; doInBackground holds this list's monitor
     * during the whole loop.
     */
    private List<ImagePlus> output = new ArrayList<>();
    private final int nSlices;
    private String path;
    
    /**
     * In TRAINING mode the paraboloid radius is divided by the subsampling factor, e.g. bgRadius
     * 50 with subSampling 2 gives 25.
     */
    public ImageNormalizerWorker(ImagePlus img, RunningMode mode) {
        if (img == null) {
            throw new IllegalArgumentException("parameter img equal to null");
        }
        this.img = img;
        double radius = Parameters.bgRadius;
        if (mode.equals(RunningMode.TRAINING)) {
            radius = radius/Parameters.subSampling;
        }
        this.bgCorrector = new ParaboloidCorrector(radius,
                Parameters.lightBackground, Parameters.bgPresmoothing, 
                Parameters.imgBorder);
        this.colCorrector = new ColorCorrector();
        this.nSlices = img.getNSlices();
    }
    
    /**
     * Must be called before execute() for intermediates to be saved; a null path skips saving.
     */
    public void setSavePath(String path) {
        this.path = path;
    }
    
    /**
     * A failed directory creation only shows a message, and IJ.save is still attempted. Files are
     * named <title>_I.png, so slices with equal titles overwrite each other.
     */
    private void saveImage(ImagePlus rgb) {
        if (this.path != null) {
            final Path dir = Paths.get(this.path, "normalized/" + "background");
            if (!Files.exists(dir)) {
                try {
                    Files.createDirectories(dir);
                }
                catch (IOException e) {
                    IJ.showMessage("<html>Could not create directory<br>"
                                   + "for intenzity-normalized images</html>");
                }
            }
            final String fn = rgb.getTitle() + "_I" + ".png";
            IJ.save(rgb, Paths.get(dir.toString(), fn).toString());
        }
        else {
            throw new IllegalStateException("Save path for normalized images"
                    + " not defined");
        }
    }
    
    /**
     * Unlike saveImage, a null path is ignored silently instead of throwing.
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
            final ImagePlus img = new ImagePlus(filename,
                                                RGB2Img.stack2color(image));
            final String fn = filename + "_C" + ".png";
            IJ.save(img, Paths.get(dir.toString(), fn).toString());
        }
    }

    /**
     * Returns the live list, which may still be growing until the worker is done.
     */
    public List<ImagePlus> getResult() {
        return this.output;
    }
    
    /**
     * @return list of normalized images
     */
    @Override
    protected List<ImagePlus> doInBackground() throws Exception {
        final ImageStack input = img.getStack();
        final String[] labels = input.getSliceLabels();
        // Holding the list's monitor means other code that synchronizes on the same list blocks
        // until the whole run ends.
        synchronized(this.output) {
            for (int idx = 0; idx < nSlices && !isCancelled(); idx++) {
                // This local img shadows the field and holds the background-corrected slice;
                // this.img below is the input image.
                ImagePlus img = bgCorrector.
                        correct(new ImagePlus(labels[idx],
                                              input.
                                                           getProcessor(idx + 1)));
                LBR lbr = new LBR(img, false);
                if (Parameters.imgBorder > 0) {
                    lbr.edgeCorrector(Parameters.imgBorder);
                }
                final ImageStack result = colCorrector.normalize(lbr);
                final ImagePlus out = new ImagePlus(input.
                                    getSliceLabel(idx + 1), result);
                // A fresh IsletNormalizer per slice is used only for removeBlue and adjustLevel;
                // its own correctors stay unused here.
                IsletNormalizer normalizer = new IsletNormalizer();
                if (Parameters.dropBlue) {
                    normalizer.removeBlue(out);
                }
                normalizer.adjustLevel(out);
                if (this.path != null) {
                    saveImage(img);
                    saveColorNormalize(out.getStack(), labels[idx]);
                }
                this.output.add(out);
                // Overwrites the input slice with the colour-normalized image so the displayed
                // stack shows the result.
                if (Parameters.showNormalized) {
                    ImageProcessor ip = RGB2Img.stack2color(result);
                    input.setProcessor(ip, idx + 1);
                    this.img.setStack(input);
                }
            }
        }
        return this.output;
    }
        
    @Override
    protected void done() {
        // Failures are only printed and cancellation is ignored silently; callers read results
        // through getResult().
        try {
            get();
        } catch (InterruptedException | ExecutionException | 
                CancellationException e) {
            if (!(e instanceof CancellationException)) {
                e.printStackTrace();
            }
        } //catch end
    } //done end
}//class end
