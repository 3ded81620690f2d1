/*
 * Segments an image in two stages. First the WekaHandler classifier produces a stack of per-class
 * probability maps, which can be written out one file per slice. Then a graph cut runs on the
 * first probability slice alone and gives the final 8-bit labelling. The weights below are fixed
 * and passed unchanged on every call, and the one Graph_Cut instance is reused for every image.
 */
package segmentation;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.util.ResultWriter;

import graphcut.Graph_Cut;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.nio.file.Paths;
import java.util.StringJoiner;

import net.imglib2.type.numeric.real.FloatType;

import weka.classifiers.AbstractClassifier;

public class WekaGCSegmenter implements Segmenter {

    /**
     * These are passed, in order, as the data, Potts and edge weights of
     * processSingleChannelImage: 0.5, 30 and 70.
     */
    private final float gcDataWeight = 0.5f;

    private final float gcPottsWeight = 3e1f;

    private final float gcEdgeWeight = 7e1f;

	private WekaHandler hsbClassifier;
	private Graph_Cut<FloatType> gc = new Graph_Cut<>();
    
	public WekaGCSegmenter(AbstractClassifier classifier, int width, int height) {
        this.hsbClassifier = new WekaHandler(classifier, width, height);
    }
	
	/* (non-Javadoc)
	 * @see segmentation.Segmenter#getSegmentation(ij.ImagePlus)
	 */
	@Override
    public ImagePlus getSegmentation(ImagePlus img) {
        IJ.log("Bit depth: " + Integer.toString(img.getProcessor().getBitDepth()));
        ImagePlus probabs, result;
        probabs = hsbClassifier.getProbabilities(img);
        // Saving has to come before the trimming below, which drops every class map but the first.
        if (Parameters.saveProbabs) {
            saveProbabs(probabs);
        }
        // Deletion works from the end, so with three slices two deletions leave slice 1, the one
        // saveProbabs names pIsl.
        if (probabs.getStackSize() > 1) {
            ImageStack stack = probabs.getStack();
            int nSlices = stack.getSize();
            for (int i=1; i<nSlices; i++) {
                stack.deleteLastSlice();
            }
            probabs.setStack(stack);
        }
        result = gc.processSingleChannelImage(probabs,
                                                    null,
                                                    gcDataWeight,
                                                    gcPottsWeight,
                                                    gcEdgeWeight
                                         );
        // Scaled conversion brings the graph cut output into 8 bits; the input title is copied so
        // that results keep the image's name.
        ImageProcessor ip = result.getProcessor().convertToByteProcessor(true);
        result.setProcessor(ip);
        result.setTitle(img.getTitle());
        return result;
    }

	private void saveProbabs(ImagePlus probabs) {
		ImageStack stack = probabs.getStack();
		String clsName = Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME)).getFileName().toString();
		String imgName = probabs.getTitle();
		// Slice n gets suffix n, so the probability stack may hold at most three slices.
		String suffix[] = {"pIsl", "pBg", "pExo"};
		// Names join the image title, the classifier file name and the suffix with underscores,
		// e.g. img_cls.model_pBg for slice 2.
		String fnbase = new StringJoiner("_").add(imgName).add(clsName).toString();
		for (int slice=0; slice<probabs.getStackSize(); slice++) {
		    String fn = new StringJoiner("_").add(fnbase).add(suffix[slice]).toString();
		    ImagePlus img = new ImagePlus(fn, stack.getProcessor(slice+1));
		    ResultWriter.saveImage(img, Key.OUTPUT_A, "", ResultWriter.ImgType.TIF);
		}
	}

}
