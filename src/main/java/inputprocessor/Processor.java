/*
 * Prepares the image stack and ground truth the plugin works on, then trains a pixel classifier
 * from them. The constructor picks a parameter set by running mode and builds a file reader that
 * skips the ground-truth, output and validation folders. getImg reuses an open stack with the same
 * folder name and slice count, or loads a fresh one; it can clear the blue channel and, in
 * training mode, starts normalization in the background. getGTandImg loads the ground truth first
 * so its slice labels select the matching images, then draws it as an overlay. TrainingWorker then
 * uses the normalized images and ground truth to build a random forest and save it.
 */
package inputprocessor;

import ZalteTra.GT;
import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.util.ClassifierProtocol;
import ZalteTra.util.DataAccess;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.gui.Toolbar;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import segmentation.InstanceMaker;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Instances;

/**
 * Loads the input images and the ground truth, runs the validation
 * and trains a classifier in a background worker.
 */

public class Processor {

    //Paths and patterns
    private String oldPath;
    /**
     * path and oldPath come from the mode's DataAccess; only their last path component (dir,
     * oldDir) is used to find an already open stack by window title.
     */
    private String path;
    private String pattern;
    private String dir;
    private String oldDir;
    /**
     * Lowercased exclusion patterns handed to the image reader so files in the ground-truth,
     * output and validation folders are not read as input.
     */
    private List<String>patternEx = new ArrayList<String>();

    //Images
    private IsletPlus imgOld;
    /**
     * The stack currently worked on; getImg either reuses imgOld here or fills a new IsletPlus,
     * and the mouse adapter toggles its overlay.
     */
    private IsletPlus img = null;
    private ImagePlus gt;

    private RunningMode mode;
    /**
     * Image count reported by the reader at construction; isEqual compares it with the slice count
     * of an open stack to decide whether to reload.
     */
    private int nImages;
    private GTReader gtReader;
    private RoiGetter roiGetter;
    /**
     * Set only by getImg in training mode without prenormalized input; getNormalized and
     * TrainingWorker read its result, and cancel stops it.
     */
    private ImageNormalizerWorker normalizer;
    private ImageReader imgReader;

    /**
     * @category toggles the overlay on a left click with the hand or rectangle tool
     */
    private MouseAdapter mouseAdapter = new MouseAdapter() {
        // Only a left click while the hand or rectangle tool is active flips the overlay
        // visibility; other buttons and tools are ignored.
        public void mouseClicked(MouseEvent e) {
            if (Toolbar.getToolId() == Toolbar.HAND || Toolbar.getToolId() == Toolbar.RECTANGLE) {
                switch (e.getButton()) {
                case MouseEvent.BUTTON1:
                    img.setHideOverlay(!img.getHideOverlay());
                    break;
                }
            }
        }
    };

    /**
     * @param pattList
     * @param key
     * @category adds patterns of excluded images
     */
    private void addPattern(List<String> pattList, Key key) {
        // Empty patterns are skipped; the rest are stored lowercased.
        String pattern = Parameters.getPattern(key);
        if (!pattern.isEmpty()) {
            pattList.add(pattern.toLowerCase());
        }
    }

    /**
     * Chooses the parameter key from the running mode, reads paths and pattern for it, and builds
     * the reader, so nImages is known before any image is loaded.
     */
    public Processor(RunningMode mode) {
        this.mode = mode;
        Key key;

        // Any mode not listed falls back to the analysis input settings.
        switch (mode) {
        case ANALYSIS:
            key = Key.IN_ANALYSIS;
            break;
        case TRAINING:
            key = Key.IN_TRAINING;
            break;
        case VALIDATION:
            key = Key.IN_EVAL;
            break;
        default:
            key = Key.IN_ANALYSIS;
        }

        // set paths and patterns

        DataAccess data = Parameters.getData(key);
        oldPath = data.getOldPath();
        path = data.getPath();
        pattern = data.getPattern();
        // The ground-truth, output and validation locations are all excluded so the reader does
        // not pick up generated images.
        addPattern(patternEx, Key.GT_DIR);
        addPattern(patternEx, Key.OUTPUT_A);
        addPattern(patternEx, Key.VALIDATION);

        dir = new File(path).getName();
        oldDir = new File(oldPath).getName();
        // getByImage(true) and the exclusion list configure the reader; getNImages is read right
        // away for the later reuse check.
        imgReader = new FileImgReader.Builder(data).pattEx(patternEx).getByImage(true).build();
        nImages = imgReader.getNImages();

    }

    /**
     * Each worker is cancelled only if it was created, since the normalizer exists only in
     * training mode and the ground-truth reader only after getGT.
     */
    public void cancel() {
        if (normalizer != null) {
            normalizer.cancel(true);
        }
        if (gtReader != null) {
            gtReader.cancel(true);
        }
    }

    /**
     * Two stacks count as equal when the folder names match and the open stack's slice count
     * equals nImages; pixel contents are not compared, and the reader argument is not read.
     */
    private boolean isEqual(ImagePlus imgOld, ImageReader imgReader, String oldDir, String dir) {
        boolean equals = false;
        int nImagesOld = imgOld.getNSlices();
        if (dir.equals(oldDir) && nImagesOld == nImages) {
            equals = true;
        }
        return equals;
    }

    /**
     * Returns false when an open stack can be reused. It first checks the active window (it must
     * be an IsletPlus titled with the current folder name), otherwise it looks up a window titled
     * with the previous folder name.
     */
    private boolean getNewImage() {
        boolean getNew = true;
        ImagePlus current = WindowManager.getCurrentImage();
        imgOld = current instanceof IsletPlus ? (IsletPlus) current : null;
        // When the active image already carries the current folder name, oldDir is aligned with
        // dir so the name check in isEqual passes and only the slice count decides.
        if (imgOld != null && imgOld.getTitle().equals(dir)) {
            oldDir = dir;
            getNew = !isEqual(imgOld, imgReader, oldDir, dir);
        } else {
            imgOld = (IsletPlus) WindowManager.getImage(oldDir);
            if (imgOld != null) {
                getNew = !isEqual(imgOld, imgReader, oldDir, dir);
            }
        }

        return getNew;
    }

    public ImagePlus getImg() {
        return getImg(null);
    }

    /**
     * Adds the overlay-toggling listener to the canvas at most once; a stack without a canvas (not
     * shown) is left unchanged.
     */
    private void toggleContours(ImagePlus img) {
        ImageCanvas canvas = img.getCanvas();
        if (canvas != null) {
            MouseListener[] listeners = canvas.getMouseListeners();
            if (!Arrays.asList(listeners).contains(mouseAdapter)) {
                canvas.addMouseListener(mouseAdapter);
            }
        }
    }

    /**
     * Zeroes channel 3 (blue) of every RGB slice in place; slices are addressed 1-based, so index
     * i maps to slice i+1.
     */
    public void dropBlue(IsletPlus img) {

        ImageStack stack = img.getStack();
        for (int i = 0; i < stack.size(); i++) {
            ColorProcessor ip = (ColorProcessor) stack.getProcessor(i + 1);
            ByteProcessor bp = ip.getChannel(3, null);
            // set(0) fills the whole extracted blue plane before it is written back into the
            // colour processor.
            bp.set(0);
            ip.setChannel(3, bp);
            stack.setProcessor(ip, i + 1); 
        }
    }
    
    /**
     * Replaces every slice with a float copy scaled by 1/255, so a pixel of 255 becomes 1.0 and 51
     * becomes 0.2.
     */
    private void normalizeRange(ImagePlus img){
        ImageStack stack = img.getImageStack();
        ImageStack stack2 = new ImageStack(img.getWidth(),img.getHeight());
        for(int i = 0; i< stack.getSize(); i++){
           ImageProcessor ip = stack.getProcessor(i+1);
           
           ImageProcessor fp = ip.convertToFloat();
           fp.multiply(1.0/255);
           stack2.addSlice(fp);
        }
        img.setStack(stack2);
    }

    /**
     * Loads or reuses the input stack. When gtNames is given outside analysis mode, the reader
     * worker receives the ground-truth slice labels. It throws IllegalStateException if the worker
     * reports an exception, and returns null when nothing was loaded.
     */
    public ImagePlus getImg(String[] gtNames) throws IllegalStateException {
          if (getNewImage()) {
            ImagePlus input = imgReader.getImage();

            if (input != null) {

                // A reused window object is filled again, so the stack stays in the same window
                // instead of opening a second one.
                if (imgOld != null) {
                    img = imgOld;
                } else {
                    img = new IsletPlus();
                }
                img.setTitle(dir);
                
                // Images are resized during loading only when both resizing and resizing before
                // normalization are enabled; otherwise TrainingWorker resizes later.
                boolean resize = (Parameters.resize && Parameters.resizeBeforeNormalization);

                // loads images in the background
                ImgReaderWorker readerWorker;
                if (gtNames != null && mode != RunningMode.ANALYSIS) {
                    readerWorker = new ImgReaderWorker(resize, imgReader, img, input, gtNames);
                } else {
                    readerWorker = new ImgReaderWorker(resize, imgReader, img, input);
                }
                // done is called right after execute, and wasException is checked before the
                // result is read.
                readerWorker.execute();
                readerWorker.done();

                if (readerWorker.wasException()) {
                    throw new IllegalStateException();
                }

                img = (IsletPlus) readerWorker.getImg();

                if (img != null) {
                    img.show();
                    int stackSize = img.getStack().getSize();
                    // An empty stack means the reader found no matching files, which callers treat
                    // as a failed load.
                    if(stackSize == 0){ // nothing was loaded
                        return null;
                    }
                    
                    // drop blue channel
                    if(Parameters.dropBlue){ 
                    	dropBlue(img);
                    }
                    
                    // start normalization (only for training mode)
                    if (mode == RunningMode.TRAINING && !Parameters.prenormalized) {
                        // Normalization runs asynchronously; its result list is collected later by
                        // getNormalized or TrainingWorker, so those must not be used before this
                        // has been started.
                        normalizer = new ImageNormalizerWorker(img, mode);
                        if (Parameters.saveNormalized) {
                            normalizer.setSavePath(Parameters.getPath(mode.key()));
                        }
                        normalizer.execute();
                    }
                }
            }
        } else {
            // No reload needed: the stack found by getNewImage is returned as is.
            img = imgOld;
        }
        return img;
    }
    
   
    /**
     * Returns false when the ground truth or the images could not be loaded or no slice was read.
     * The ground truth comes first because its slice labels choose which images getImg loads.
     */
    public boolean getGTandImg(){
         gt = getGT();      //loads the ground truth
         if(gt == null){    //the error has been shown
             return false;
         }
         
         ImageStatistics stats = gt.getStatistics();
         // A mask whose maximum is 1 is treated as binary: the EXO label is removed from the
         // shared GT map and ISL is mapped to 1.
         if(stats.max == 1){
             GT.map.remove(GT.EXO);
             GT.map.put(GT.ISL, 1);
         }
         
         try {
             // Failures inside getImg have already been reported to the user, so only false is
             // returned here.
             img = (IsletPlus) getImg(gt.getStack().getSliceLabels());                  
         } catch (IllegalStateException e) {     //the error has been shown
             return false;
         }
         
         if(img != null){
             img.addClickListener(img.mouseSwitchContours);     //switch contours on mouseclick
         }

         // Both null and empty stacks stop here before the overlay is drawn, since the overlay
         // needs the loaded image.
         if(img == null || img.getStackSize() == 0){
             return false;
         }
         roisToOverlay(gt, img);       //draws the gt rois as overlay on the image
         return true;
    }
    
    /**
     * Builds the per-slice validation map of a segmentation against the ground truth and shows it;
     * the CSV statistics are written while the map is computed.
     */
    public void validator(ImagePlus gt, ImagePlus segmented){
        Validator v = new Validator(gt, segmented);
        ImagePlus validation = v.getValidation();         //does the math
        validation.show();
    }

    /**
     * @return normalized images as a list if needed
     */
    
    public List<ImagePlus> getNormalized() {
        // Valid only after getImg has started normalization in training mode.
        return normalizer.getResult();
    }
    
    /**
     * @return ImagePlus gt
     * @category loads the ground truth 
     */   

    public ImagePlus getGT(){
        // The same resize flag as in getImg is used, so ground truth and images get the same
        // dimensions at load time.
        boolean resize = (Parameters.resize && Parameters.resizeBeforeNormalization); 
        gtReader = new GTReader(resize);
        gtReader.execute();
        gt = gtReader.getGT();
        return gt;
    }
    
    /**
     * A fresh overlay is attached to the image first and then filled by RoiGetter from the
     * ground-truth pixels, replacing any earlier overlay.
     */
    public void roisToOverlay(ImagePlus gt, ImagePlus img){
        Overlay overlay = new Overlay();
        img.setOverlay(overlay);
        roiGetter = new RoiGetter(gt, overlay, 0.0);    //converts ground truth pixels to rois
        roiGetter.getRois();
    }
    
    /**
     * Turns each RGB slice into a three-slice float image (R, G, B) scaled to 0..1 and named after
     * the slice label; for example pixel (255, 128, 0) becomes (1.0, about 0.502, 0.0). Used as
     * training input when images are already normalized.
     */
    private List<ImagePlus> getListFromStack(ImagePlus img){
        List<ImagePlus> image = new ArrayList<ImagePlus>(img.getStackSize());
        ImageStack stack = img.getStack();
        String[] labels = stack.getSliceLabels();
        for(int slice = 0; slice < stack.getSize(); slice++){
            ColorProcessor cp = (ColorProcessor) stack.getProcessor(slice+1);
            ImageStack rgb = new ImageStack(img.getWidth(), img.getHeight());
         
            for(int ch = 0; ch<3; ch++){
                FloatProcessor fp = cp.getChannel(ch+1, null).convertToFloatProcessor();
                fp.multiply(1.0/255);
                rgb.addSlice(fp);
            }

            image.add(new ImagePlus(labels[slice], rgb));

        }
        
        return image;
    }
    
    /**
     * Resizes every slice to the size given by ResizeUtils.getDims and keeps the slice labels,
     * returning a new ImagePlus with the same title.
     */
    private ImagePlus resizeImg(ImagePlus img){
        Rectangle resized = ResizeUtils.getDims(img, true);
        ImageStack stack1 = img.getStack(); 
        String[] labels = stack1.getSliceLabels();
        ImageStack stack2 = new ImageStack(resized.width, resized.height);

        for (int i = 0; i < stack1.getSize(); i++) {
            ImageProcessor ip = stack1.getProcessor(i+1);
            // Nearest-neighbour resizing keeps label values discrete, so ground-truth classes are
            // not blended into in-between values.
            ip.setInterpolationMethod(ImageProcessor.NONE);
            stack2.addSlice(ip.resize(resized.width, resized.height));
            stack2.setSliceLabel(labels[i], i+1);
        }  
        ImagePlus out = new ImagePlus(img.getTitle(), stack2);
        return out;
    }
    
    private void resizeImages(ImagePlus image, ImagePlus gt){
        gt = resizeImg(gt);
        image = resizeImg(image);  
    }
    
    /**
     * Resizes the ground truth into the gt field and each three-channel image in place to the same
     * target size, so image pixels and labels stay aligned for instance building.
     */
    private void resizeImages(List<ImagePlus> image, ImagePlus gt){

        Iterator<ImagePlus> it = image.iterator();
        Rectangle resized = ResizeUtils.getDims(gt, true);
        // Target size is taken from the ground truth before it is replaced, so all images share
        // its dimensions.
        this.gt = resizeImg(gt);
        
        
        while(it.hasNext()){
            ImagePlus singleImg = it.next();
            ImageStack rgb = singleImg.getStack();
            ImageStack rgb2 = new ImageStack(resized.width, resized.height);
            for(int ch = 0; ch<3; ch++){
                ImageProcessor ip = rgb.getProcessor(ch+1);
                ip.setInterpolationMethod(ImageProcessor.NONE);
                rgb2.addSlice(ip.resize(resized.width, resized.height));
            }
            singleImg.setStack(rgb2);
        }
    }
    
    /**
    *@category is training a classifier with the selected parameters using a seperate thread
    */ 
    public class TrainingWorker extends SwingWorker<Void, Void> {
        
        List<ImagePlus> images = null;
        JButton startBtn;
        
        /**
         * Collects the training images: the normalizer output, or the loaded stack split into
         * float channels when input is prenormalized. The normalized path needs getImg to have
         * started the normalizer.
         */
        public TrainingWorker(JButton startBtn){
            List<ImagePlus> image = null;
           
            if(Parameters.prenormalized == false){
                image = normalizer.getResult();
            }
            else {
                image = getListFromStack(img);
            }
            
            images = image;
            
            this.startBtn = startBtn;
            // Resizing here applies only when images were not resized at load time.
            if(!Parameters.resizeBeforeNormalization && Parameters.resize){
                resizeImages(image,gt);          
            }

        }
        
        /**
         * Serializes the classifier to a file, gzip-compressed when the file name ends with .gz;
         * try-with-resources closes the streams even if writing fails.
         */
        private void saveClassifier(AbstractClassifier classifier, String filename) throws Exception{    
            File sFile = new File(filename);


            try (OutputStream os = new FileOutputStream(sFile);
                    ObjectOutputStream objectOutputStream = new ObjectOutputStream(
                            sFile.getName().endsWith(".gz") ? new GZIPOutputStream(os) : os)) {
                objectOutputStream.writeObject(classifier);
                objectOutputStream.flush();
            }
        }
        
        @Override
        protected Void doInBackground() throws Exception {
          // The same resize condition as in the constructor, applied to the same images and ground
          // truth.
          if(!Parameters.resizeBeforeNormalization && Parameters.resize){
              resizeImages(images, gt);
          }
          ClassifierProtocol.write(RunningMode.TRAINING.key(), images, gt);
          // InstanceMaker is sized by pixels per slice and slice count of the ground truth, so the
          // images must have its dimensions.
          InstanceMaker instanceMaker =  new InstanceMaker(gt.getWidth()*gt.getHeight(),gt.getStackSize());
          Instances set = instanceMaker.getInstances(images, gt);

          AbstractClassifier classifier = new RandomForest();
          // A RandomForest with default settings is trained on all generated instances; this step
          // runs off the UI thread.
          classifier.buildClassifier(set);
          saveClassifier(classifier, Parameters.getPath(Key.CLASSIFIER_NAME) ); //save the classifier
          return null;
        }

        // what should happen after training was complete
        @Override
        public void done() {
            // get rethrows any failure from doInBackground as ExecutionException, so the success
            // message appears only after the model was saved.
            try {
                get();
                IJ.log("Model saved to file...");
                IJ.showMessage(StrDefs.FINISHED_T);
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                IJ.error("Training failed: " + e.getCause());
            }
            // The start button is reset and enabled again whether training succeeded or failed.
            startBtn.setText("Train");
            startBtn.setEnabled(true);
        }
    }
}
