package segmentation;

import ZalteTra.GT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;

/**
 *
 * Prepares data for the classifier to be fed.
 * 
 * Prepares HSB instances, labelled from a ground truth image when one is given.
 * 
 */
public class InstanceMaker {

    /**
     * The attribute order fixes the instance layout: indices 0, 1 and 2 hold H, S and B, and index
     * nAttr (3) holds the class.
     */
    private ArrayList<Attribute> featureVec;
    private final int nAttr = 3;
    private Instances set = null;

    /** 
     * @param size Number of pixels per slice
     * @param nSlices Number of slices
     * */
    public InstanceMaker(int size, int nSlices) {
        // Attributes
        Attribute attr1 = new Attribute("H"); // Hue
        Attribute attr2 = new Attribute("S"); // Saturation
        Attribute attr3 = new Attribute("B"); // Brightness
        List<String> classes = new ArrayList<String>(3);
        classes.add("ClassI");
        classes.add("ClassB");
        classes.add("ClassE");
        // The class value stored at index nAttr is gtClass.toInt(), read as a position in this
        // list. The order ClassI, ClassB, ClassE must therefore agree with what GT.toInt()
        // returns.
        Attribute pixelClass = new Attribute("pixClass", classes);
        featureVec = new ArrayList<Attribute>();
        featureVec.add(attr1);
        featureVec.add(attr2);
        featureVec.add(attr3);
        featureVec.add(pixelClass);
        // size * nSlices is only the initial capacity. Every getInstances call appends to this
        // same set rather than starting a new one.
        set = new Instances("Rel2", featureVec, size * nSlices);
        set.setClassIndex(nAttr);
    }

    /**
     * 
     * Returns a double array containing three floating-point HSB component values.
     */
    private double[] RGBtoHSBdouble(double r, double g, double b) {
        // This is the same formula as java.awt.Color.RGBtoHSB without its 0..255 scaling.
        // Brightness is cmax in the input's own units, and hue and saturation lie in [0, 1). For
        // example, r=1, g=0.5, b=0 gives S 1 and hue (1 - 0.5) / 6 = 0.083.
        double hue, saturation, brightness;
        double cmax = (r > g) ? r : g;
        if (b > cmax) {
            cmax = b;
        }
        double cmin = (r < g) ? r : g;
        if (b < cmin) {
            cmin = b;
        }

        brightness = cmax;
        // A black pixel (cmax 0) would divide by zero here.
        if (cmax != 0) {
            saturation = (cmax - cmin) / cmax;
        } else {
            saturation = 0;
        }
        // Grey pixels have cmax == cmin, so skipping them keeps the divisions below from dividing
        // by zero.
        if (saturation == 0) {
            hue = 0;
        } else {
            double redc = (cmax - r) / (cmax - cmin);
            double greenc = (cmax - g) / (cmax - cmin);
            double bluec = (cmax - b) / (cmax - cmin);
            if (r == cmax) {
                hue = bluec - greenc;
            } else if (g == cmax) {
                hue = 2.0f + redc - bluec;
            } else {
                hue = 4.0f + greenc - redc;
            }
            hue = hue / 6.0f;
            // Red-dominant colours can give a negative hue. For example, r=1, g=0, b=0.5 gives
            // (0.5 - 1) / 6 = -0.083, which wraps to 0.917.
            if (hue < 0) {
                hue = hue + 1.0f;
            }
        }
        return new double[] { hue, saturation, brightness };
    }

    /**
     * Creates data set starting from original image and from labels image.
     * @param images List of input images.
     * @param gt Ground truth label image
     * @return set with three attributes (h, s, b) and one class label.
     */
    public Instances getInstances(List<ImagePlus> images, ImagePlus gt) {
        ImageStack gtStack = gt != null ? gt.getStack() : null;
        byte[] gtPix = null;
        long nIsl = 0;
        long nExo = 0;
        long nBg = 0;

        // Holding the list's lock keeps its size and order fixed while slices are read. Image k
        // pairs with ground-truth slice k + 1.
        synchronized (images) {
            int nSlices = images.size();

            // All images have the same size.
            ImageStack imgSlice = images.get(0).getImageStack();
            // The size is taken from the first image only, so an empty list throws here and every
            // image must have at least this many pixels.
            int imgSize = imgSlice.getWidth() * imgSlice.getHeight();

            IJ.log("nSlices: " + Integer.toString(nSlices));

            for (int slice = 0; slice < nSlices; slice++) {
                IJ.log(Integer.toString(slice));
                ImageStack img = images.get(slice).getImageStack();
                // Each image must be a stack whose first three slices are float R, G and B. Any
                // other pixel type fails on the cast.
                float[] r = (float[]) img.getProcessor(1).getPixels();
                float[] g = (float[]) img.getProcessor(2).getPixels();
                float[] b = (float[]) img.getProcessor(3).getPixels();

                if (gt != null) {
                    gtPix = (byte[]) gtStack.getProcessor(slice + 1).getPixels();
                }

                for (int i = 0; i < imgSize; i++) {
                    // Current pixel's data
                    double[] hsb = RGBtoHSBdouble(r[i], g[i], b[i]);
                    // One instance (row)
                    DenseInstance instance = new DenseInstance(nAttr + 1);
                    // Attribute values for this instance
                    for (int attr = 0; attr < nAttr; attr++) {
                        instance.setValue(attr, hsb[attr]);
                    }

                    // Without ground truth the class stays missing, because a new DenseInstance
                    // starts with all values missing.
                    if (gt != null) {
                        // Expose label to avoid signed byte
                        int x = gtPix[i] & 0xff;
                        // Map x into a class label
                        GT gtClass = GT.map.inverseBidiMap().get(x);
                        // A label value absent from GT.map makes gtClass null, and switching on
                        // null throws NullPointerException.
                        switch (gtClass) {
							case ISL:
								++nIsl;
								break;
							case BG:
								++nBg;
								break;
							case EXO:
								++nExo;
								break;
							default:
								break;
                        }

                        instance.setValue(nAttr, gtClass.toInt());
                    }
                    // Atach this pixel's instance
                    set.add(instance);
                }
            }
        }

        // These counts are only logged and cover labelled pixels only.
        IJ.log("Isl: " + Long.toString(nIsl) + ", Exo: " + Long.toString(nExo) + ", Bg: " + Long.toString(nBg));
        
        return set;
    }

    /**
     * Generates set instances from images without class label information
     * @param images
     * @return Instances
     */
    public Instances getInstances(List<ImagePlus> images) {
        return getInstances(images, null);
    }
    
    /** 
     * Creates a weka instance from h, s, b and gt integer values
     * @param hsb
     * @param gt label value, or -1 for no label (class missing)
     * @return DenseInstance
     */
    private DenseInstance getInstance(float[] hsb, int gt) {
        DenseInstance instance = new DenseInstance(nAttr + 1);
        
        // Attribute values for this instance
        for (int attr = 0; attr < nAttr; attr++) {
            instance.setValue(attr, hsb[attr]);
        }

        // A negative gt leaves the class missing. Any non-negative value must be a key of GT.map,
        // or the lookup yields null and toInt() throws.
        if (gt >= 0)
            instance.setValue(nAttr, GT.map.inverseBidiMap().get(gt).toInt());
        
        return instance;
    }

    /** 
     * Makes and adds instances to this.set
     * @param images Original image in RGB
     * @param gt Ground truth for this image
     * @return this.set
     *  */
    public Instances getInstances(ImagePlus images, ImagePlus gt) {
        ImageStack gtStack = null;
        if (gt != null) 
            gtStack = gt.getStack();
        ImageStack imgStack = images.getStack();
        
        long nIsl = 0;
        long nExo = 0;
        long nBg = 0;

        // This locks on the ImagePlus, so two calls with the same image run one at a time.
        synchronized (images) {
            int nSlices = imgStack.size();

            // All images have the same size.
            int imgSize = images.getWidth() * images.getHeight();

            IJ.log("nSlices: " + Integer.toString(nSlices));

            for (int slice = 0; slice < nSlices; slice++) {
                IJ.log(Integer.toString(slice));
                
                // Each slice must be a ColorProcessor. Its channels come back as 0..255 values,
                // which Color.RGBtoHSB scales so that all three components lie in 0..1;
                // RGBtoHSBdouble instead leaves brightness in the input's units.
                ColorProcessor cp = (ColorProcessor) imgStack.getProcessor(slice + 1);
                ByteProcessor r = cp.getChannel(1, null);
                ByteProcessor g = cp.getChannel(2, null);
                ByteProcessor b = cp.getChannel(3, null);

                ImageProcessor gtp = null;
                if (gt != null) 
                    gtp = gtStack.getProcessor(slice + 1);

                float[] hsb;
                
                for (int i = 0; i < imgSize; i++) {
                    // Current pixel's data
                    hsb = Color.RGBtoHSB(r.get(i), g.get(i), b.get(i), null);
                    if (gt != null) {
                        // Map label value gtp.get(i) into a class label
                        int x = gtp.get(i);
                        GT gtClass = GT.map.inverseBidiMap().get(x);
                        
                        switch (gtClass) {
							case ISL:
								++nIsl;
								break;
							case BG:
								++nBg;
								break;
							case EXO:
								++nExo;
								break;
							default:
								break;
                        }
                    }
                    
                    // Add this pixel's instance to set
                    set.add(getInstance(hsb, gt != null ? gtp.get(i) : -1));
                }
            }
        }

        IJ.log("Isl: " + Long.toString(nIsl) + ", Exo: " + Long.toString(nExo) + ", Bg: " + Long.toString(nBg));
        
        return set;
    }
}
