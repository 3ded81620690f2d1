package inputprocessor;

import ZalteTra.GT;
import ZalteTra.Key;
import ZalteTra.Parameters;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;

import java.awt.Rectangle;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Reads the ground truth files (GT folder, GT pattern) into one 8-bit stack
 * whose slice labels are their titles.
 */
public class GTReader extends SwingWorker<ImagePlus, Void> {
    private final boolean resize;

    /**
     * @param resize subsample as the input images are
     */
    public GTReader(boolean resize) {
        this.resize = resize;
    }

    @Override
    protected ImagePlus doInBackground() throws Exception {
        GT.resetMap(); // a 0/1 switch holds for the ground truth it was made for
        ImageReader reader = new FileImgReader.Builder(Parameters.getData(Key.GT_DIR)).build();
        ImagePlus gt = reader.getImage();
        if (gt == null) {
            throw new IllegalStateException("No ground truth images found");
        }
        Roi area = resize ? ResizeUtils.getSubsamplingRoi(gt, Parameters.subSampling) : null;
        Rectangle dims = ResizeUtils.getDims(gt, resize);
        StackUtils sUtils = new StackUtils(area, resize, dims.width, dims.height);
        ImageStack stack = new ImageStack(dims.width, dims.height);
        while (gt != null && !isCancelled()) {
            stack.addSlice(gt.getTitle(), sUtils.resize(gt).convertToByte(false));
            gt = reader.getImage();
        }
        return new ImagePlus("GT", stack);
    }

    /**
     * Waits for the ground truth.
     * @return the ground truth stack, null when it could not be read
     */
    public ImagePlus getGT() {
        try {
            return get();
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            IJ.error(e.getCause() != null ? e.getCause().getMessage() : e.toString());
            return null;
        }
    }
}
