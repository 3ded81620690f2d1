/*
 * Compares a segmented stack with its ground truth slice by slice, counting true and false
 * positives and negatives per pixel, colouring a validation map and deriving rate and area
 * measures. The constructor prepares two label maps from the shared GT table, adapting the
 * ground-truth map for masks whose maximum is 1. getValidation drives the loop: compare fills the
 * counters, evalStats turns them into rates, and csvData packs them into one CSV row, while a
 * background MapSaver stores each map. Counters and rates are fields overwritten per slice, so
 * these calls must run in that order.
 */
package inputprocessor;

import ZalteTra.GT;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;
import ZalteTra.util.ResultWriter;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;

public class Validator{

    private ImagePlus gt; //ground truth
    private ImagePlus segmented; //input image with segmentation
    
    /**
     * @category is saving the validation-image as a seperate thread
     */
    private class MapSaver extends SwingWorker<Void, Void> {

        private ColorProcessor cp;
        private String title;

        /**
         * Holds one slice's validation map and its slice label until the worker saves it.
         */
        public MapSaver(ColorProcessor cp, String title) {
            this.cp = cp;
            this.title = title;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // The map is written under the validation location with the suffix "val"; failures are
            // only printed by done.
            ImagePlus img = new ImagePlus(title, cp);
            ResultWriter.saveImage(img, Key.VALIDATION, "val");
            return null;
        }

        @Override
        protected void done() {
            try {
                get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Two bidirectional maps from label to pixel value; compare uses getKey to turn a pixel value
     * back into a label, one map for the ground truth and one for the segmentation.
     */
    private BidiMap<GT, Integer> gtMap = new DualHashBidiMap<GT, Integer>();
    private BidiMap<GT, Integer> segMap = new DualHashBidiMap<GT, Integer>();
    
    /**
     * Pixel counts for the current slice only; compare resets them before counting.
     */
    private int tp;   //true positive
    private int tn;   //true negative
    private int fp;   //false positive
    private int fn;   //false negative
    private double sens; // Rate of True Positive, Sensitivity  
    private double spec; // Rate of True Negative, Specificity
    private double acc; // Accuracy
    private double balAcc; // Balanced Accuracy
    private double prec; // Precision
    private double aseg; // Area segmented
    private double agt; // Area ground truth
    private double ria; // relative increase in area
    private double absErr;
    private double relErr;
    
    /**
     * Sixteen columns; csvData adds exactly sixteen values in the same order, and cellProcessors
     * creates one processor per column.
     */
    String[] csvHeader = {"Image", "ZalteTra Version", "Classifier", "FP", "TP", "FN", "TN", "Sens", "Spec", "Acc", "BallAcc", "Prec", "AS", "GT", "RIA", "ER" };
    /**
     * Only the classifier file name, without its folder, is written to each row.
     */
    String classifier = Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME)).getFileName().toString();
  
    public Validator(ImagePlus gt, ImagePlus segmented){
        if(segmented == null){
            IJ.log("segmented null");
        }else{
            IJ.log("segmented OK");
        }

        if(gt == null){
            IJ.log("gt null");
        }else{
            IJ.log("gt OK");
        }
        
        this.gt = gt;
        this.segmented = segmented;

        // The shared map is reset before copying, so changes made by Processor for binary masks do
        // not reach the segmentation map.
        GT.resetMap();        
        gtMap.putAll(GT.map);
        segMap.putAll(GT.map);
        
        ImageStatistics stats = gt.getStatistics();
        // Binary ground truth (maximum 1) is read with ISL mapped to 1 and EXO removed; because
        // the map is bidirectional, putting 1 for ISL also drops any other label that held 1.
        if(stats.max == 1){
            gtMap.remove(GT.EXO);
            gtMap.put(GT.ISL, 1);
        }
    }

    /**
     * @param ip imageProcessor of segmented Image
     * @param gt imageProcessor of ground truth
     * @return colorprocessor containing the validationMapColors
     */
    private ColorProcessor compare(ImageProcessor ip, ImageProcessor gt){
        
        // The map has the ground truth's size, while the loops run over the segmentation's size,
        // so both must have equal dimensions.
        ColorProcessor r = new ColorProcessor(gt.getWidth(), gt.getHeight());

        tp = 0;
        tn = 0;
        fp = 0;
        fn = 0;
        //count true/false positives and negatives pixel by pixel
        for(int i = 0; i < ip.getWidth(); i++){
            for(int j = 0; j< ip.getHeight(); j++){
                
                // A pixel value with no entry in the map gives null, which counts as not ISL.
                GT lip = segMap.getKey(ip.get(i,j)); //calculated segmentation mask
                GT lgt = gtMap.getKey(gt.get(i,j)); //ground truth
                
                // Only ISL counts as positive. Every other ground-truth label becomes negative, so
                // a pixel is TP or FN when the ground truth is ISL and FP or TN otherwise, each
                // with its colour from Parameters.
                if(lgt == GT.ISL){
                    if (lip == GT.ISL) {
                        r.putPixel(i, j, Parameters.tp); //TP
                        tp++;
                        
                    } else {
                        r.putPixel(i, j, Parameters.fn); //FN
                        fn++;
                    }
                } else {
                    if(lip == GT.ISL){
                        r.putPixel(i, j, Parameters.fp);  //FP
                        fp++;
                    } else {
                        r.putPixel(i, j, Parameters.tn);
                        tn++;                         //TN
                    }
                }

            }
        }
        return r;
    }  
    
    /**
     * Sets the cellprocessor for the evaluation details to NotNull
     *
     * @return CellProcessor[]
     */
    private CellProcessor[] cellProcessors() {

        List<String> header = Arrays.asList(csvHeader);

        // Every column gets NotNull, so the writer rejects a row with a null value.
        final CellProcessor[] processor = new CellProcessor[header.size()];
        for (int i = 0; i < processor.length; i++) {
            processor[i] = new NotNull();
        }
        return processor;
    }
    
    /**
     * Adds segmentation details to a List of Objects for writing in csv format
     *
     * @param title the slice label of the image
     * @return List<Object>
     */
    private List<Object> csvData(String title) {
        // Values follow the header order; fp comes before tp to match the FP, TP column order.
        List<Object> list = new ArrayList<>();
     
        list.add(title);
        list.add(StrDefs.VERSION);
        list.add(classifier);
        list.add(fp);
        list.add(tp);
        list.add(fn);
        list.add(tn);
        list.add(sens);
        list.add(spec);
        list.add(acc);
        list.add(balAcc);
        list.add(prec);
        list.add(aseg);
        list.add(agt);
        // The RIA column is computed here as aseg/agt, the same ratio evalStats stores in ria.
        list.add((aseg)/(agt));
        list.add(relErr);

        return list;
    }
    /**
     * evaluation statistics
     */
    void evalStats(){
        // Example: tp=80, fp=10, fn=20, tn=890 gives sens 0.8, spec about 0.989, acc 0.97, balAcc
        // about 0.894, prec about 0.889, aseg 90, agt 100, ria 0.9 and relErr 0.1. When a
        // denominator is zero, these double divisions give NaN or Infinity instead of throwing.
        sens = (double) tp / ((tp + fn)); 
        spec = (double) tn / (fp + tn);
        acc = (double) (tp + tn) / (tp + tn + fp + fn);
        balAcc = (sens + spec)/2;
        aseg = tp + fp;
        agt = tp + fn;
        prec = (double) tp/(tp + fp);        
        ria = (double) (tp + fp)/(tp+fn);   
        absErr = Math.abs((double)(fp-fn)/(tp+fn));  
        // Reduces to |fp - fn| / (tp + fn), the deviation of segmented area from ground-truth area
        // relative to the ground-truth area.
        relErr = Math.abs((double)(tp+fp)-(tp+fn))/(tp+fn);
    }
    
    public ImagePlus getValidation(){
        // The slice count comes from the segmentation, so the ground truth needs at least as many
        // slices.
        int nSlices = segmented.getStack().getSize();
        ImageStack stack = new ImageStack(gt.getWidth(), gt.getHeight());
        ImageStack sSeg = segmented.getStack();
        ImageStack sGT = gt.getStack();
        ImageProcessor ipGT;
        ImageProcessor ipSeg;
        
        String title;
        //unique filename so no old entries appear
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
        Date date = new Date();
        // The file name combines the classifier file name with a minute-resolution timestamp, so
        // each run writes a new CSV and the header is written once.
        String filename = "validation_" + Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME)).getFileName().toString() + "_" +dateFormat.format(date) +".csv";

        ResultWriter.csvHeader(Arrays.asList(csvHeader), Key.VALIDATION, filename);

        for(int i = 0; i < nSlices; i++){         
            ipGT = sGT.getProcessor(i+1);
            ipSeg = sSeg.getProcessor(i+1);

            // Each call resets the counters, so the statistics below describe this slice only.
            ColorProcessor cp = compare(ipSeg, ipGT);
            title = sSeg.getSliceLabel(i+1);
            
            stack.addSlice(title, cp);
          
            // Saving runs in the background and does not block the loop; the same processor is
            // also kept in the returned stack.
            new MapSaver(cp, title).execute();  //saves the validation map in the background
            // Must follow compare and come before csvData, since it reads the fresh counts and
            // csvData reads the computed rates.
            evalStats();
            ResultWriter.csvWrite(cellProcessors(), csvData(title), Key.VALIDATION, filename);
        }
        
        // The returned stack holds one colour map per slice, labelled like the segmentation
        // slices.
        return new ImagePlus(segmented.getTitle(), stack);
    }
}
