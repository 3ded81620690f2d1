package inputprocessor;

import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ColorProcessor;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

/**
 * Thread to read input images and match them against the groundtruth names.
 */
public class ImgReaderWorker extends SwingWorker<ImageStack, Void> {
    private ImagePlus img, input, gt;
    private int wr, hr, nGTs;
    private List<String> gtNames = new LinkedList<>();
    private boolean nFileError = false;
    private boolean dimsDiffer = false;
    private boolean exception = false;
    private StackUtils sUtils;
    private boolean resize;
    private ImageReader imgReader;
    private Roi processingArea = null;
    
    /**
     * With resize, the processing area comes from the subsampling factor and wr and hr hold the
     * reduced size. Every slice read must match wr by hr.
     */
    public ImgReaderWorker(boolean resize, ImageReader imgReader, ImagePlus img,
            ImagePlus input) {
        this.img = img;
        this.input = input;
        this.resize = resize;
        this.imgReader = imgReader;
        if (resize) {
            processingArea = ResizeUtils.getSubsamplingRoi(input, 
                    Parameters.subSampling);
        }
        Rectangle bounds = ResizeUtils.getDims(input, resize);
        wr = bounds.width;
        hr = bounds.height;
        sUtils = new StackUtils(processingArea, resize, wr, hr);
    }
    
    public ImgReaderWorker(boolean resize, ImageReader imgReader, 
                           ImagePlus img, ImagePlus input, String[] names) {
        this(resize, imgReader, img, input);
        // Null names are dropped, and nGTs counts the rest for the image count check. A null array
        // throws NullPointerException.
        this.gtNames = Arrays.stream(names).
                filter((s) -> s != null).
                collect(Collectors.toCollection(LinkedList::new));
        this.nGTs = gtNames.size();
    }
    
    /**
     * Method checks, whether a filename keyword is in the groundtruth names
     * list.
     * @param title The filename.
     * @return True and removes the filename if keyword found, else false.
     */
    private boolean hasGTFile(String title) {
        return hasGTFile(title, true);
    }
    
    /**
     * @param remove Whether a matching groundtruth name is removed from the
     * list.
     * @param title The filename.
     * @return True and removes the filename if keyword found and remove == true,
     * else false.
     */
    private boolean hasGTFile(final String title, final boolean remove) {
        // Matching is case-insensitive and checks whether a groundtruth name contains the title,
        // not the reverse. Only the first match is removed, so each name pairs with at most one
        // image. A null title throws NullPointerException.
        boolean result = false;
        String lcTitle = title.toLowerCase();
        if (gtNames != null && !gtNames.isEmpty()) {
            Iterator<String> gtName = gtNames.iterator();
            while (gtName.hasNext()) {
                String s = gtName.next();
                // A null entry ends the scan.
                if (s == null) {
                    break;
                }
                if (s.toLowerCase().contains(lcTitle)) {
                    result = true;
                    if (remove) {
                        gtName.remove();
                    }
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Method reads input images and stuffs them into the input image stack.
     * @param input The ImagePlus of the input.
     * @param stack The input image stack.
     * @return The input stack with a new slice.
     * @throws IllegalArgumentException On slices of different dimension.
     */
    private ImageStack getInputSlice(ImagePlus input, ImageStack stack)
                throws IllegalArgumentException {
        ImagePlus slice = new ImagePlus(input.getTitle(),
                input.getProcessor());
        if (resize) {
            slice.setProcessor(sUtils.resize(input));
        }
        // addSlice rejects a slice whose size differs from the stack. The exception reaches done()
        // and is shown to the user.
        try {
            stack.addSlice(slice.getTitle(), slice.getProcessor());
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return stack;
    }
    
    /**
     * Reads images.
     * @return The input stack.
     * @throws IllegalStateException If number of images differs from number 
     * of groundtruths.
     * @throws Exception All possible (general) exceptions.
     */
    @Override
    protected ImageStack doInBackground() throws Exception {
        ImageStack stack = new ImageStack(wr, hr);
        // Peeks without removing, so the first image is still matched and consumed in the loop
        // below. This global flag then governs all images.
        if (hasGTFile(input.getTitle(), false)) {
            Parameters.gtFromImageName = true;
        }
        else {
            Parameters.gtFromImageName = false;
        }
        while (input != null) {
            // Non-colour images are skipped. When names come from image titles, images without a
            // groundtruth name are skipped too.
            if (input.getProcessor() instanceof ColorProcessor) {
                    if (Parameters.gtFromImageName) {
                        if (hasGTFile(input.getTitle())) {
                            stack = getInputSlice(input, stack);
                        }
                    }
                    else {
                        stack = getInputSlice(input, stack);
                    }
            }
            // The reader signals the end of input with null.
            input = imgReader.getImage();
        }
        if (stack.getSize() > 0) {
            int nImages = stack.getSize();
            // The count check applies only when groundtruth names were given.
            if (nGTs > 0 && nImages != nGTs) {
                throw new IllegalStateException(StrDefs.INCORRECT_LABEL_COUNT);
            }
            img.setStack(stack);
            return stack;
        }
        else {
            throw new IllegalStateException("Could not read input images-empty directory?");
        }
    }

    @Override
    protected void done() {
        try {
            img.setStack(get());
        } catch (InterruptedException | ExecutionException | 
                CancellationException e) {
            // IllegalStateException and IllegalArgumentException from doInBackground are shown to
            // the user and recorded. Anything else is only printed.
            if (e instanceof ExecutionException) {
                Throwable cause = e.getCause();
                if ((cause instanceof IllegalStateException) || 
                    (cause instanceof IllegalArgumentException)) {
                    exception = true;
                    IJ.error(e.getCause().getMessage());
                }
                else {
                    e.printStackTrace();
                }
            }
            else {
                if (!(e instanceof CancellationException)) {
                    e.printStackTrace();
                }
            }
        }
    }

    public ImagePlus getImg() {
        return img;
    }
    
    public ImagePlus getImgDone() {
        // get() inside done() blocks until reading has finished, so this returns the image with
        // the stack that was read.
        done();
        return img;
    }
    
    public boolean wasException() {
        return exception;
    }
}
