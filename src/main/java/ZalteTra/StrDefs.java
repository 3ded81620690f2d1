/*
 * Holds the texts of the user interface as string constants. The version number is built into the
 * window title and the about text, and the class cannot be instantiated.
 */
package ZalteTra;

/**
 * Texts of the user interface.
 */
public final class StrDefs {
	/**
	 * PANE_TITLE and ABOUT concatenate this value as compile-time constants. Classes that use them
	 * hold the combined text, so they must be recompiled after a change.
	 */
	public static final String VERSION = "1.0.0";

	public static final String PANE_TITLE = "ZalteTra " + VERSION;
	public static final String TRAINING = "Training";
	/**
	 * The constant named EVALUATION carries the text Validation, which matches the wording of
	 * FINISHED_V and OUTPUT_FOLDER_V.
	 */
	public static final String EVALUATION = "Validation";
	public static final String ANALYSIS = "Analysis";

	public static final String INPUT_FOLDER_A = "Input folder (images to analyze)";
	public static final String INPUT_FOLDER_TV = "Input folder (images and ground truth)";
	public static final String OUTPUT_FOLDER_A = "Output folder (segmentations, results)";
	public static final String OUTPUT_FOLDER_V = "Output folder (validation maps, results)";
	public static final String OUTPUT_PATH_TIP = "Click to choose the folder for the results";
	public static final String LABEL_FOLDER = "Ground truth folder";
	public static final String LABEL_PATH_TOOLTIP = "Click to choose the folder of the ground truth images";
	public static final String PATTERN_TIP_TEXT = "Only files whose names contain this text";
	public static final String CLASSIFIER_READ = "Classifier file (read)";
	public static final String CLASSIFIER_WRITE = "Classifier file (write)";
	public static final String CLASSIFIER_SEL_TOOLTIP = "Click to choose the classifier file";
	/**
	 * The html wrapper lets a Swing component honour the br line break. The text matches
	 * IsletPlus: a left click with the hand (or rectangle) tool toggles the overlay, and a double
	 * click toggles the current image's validity.
	 */
	public static final String HELP_CONTOURS = "<html>Click an image with the hand tool to hide or show the islet outlines;<br>"
			+ "double-click it to leave it out of the results (again: take it back).</html>";

	public static final String CONFIRM_DATA_SEL = "Train the classifier on the images and ground truth shown?";
	public static final String USE_DATA = "Use data";
	public static final String CANCEL_SEL = "Cancel";

	/**
	 * The embedded newline splits the message into two lines wherever it is shown.
	 */
	public static final String SAME_DIR_ERROR = "Images and ground truth are in the same folder:\n"
			+ "enter the GT pattern that tells the ground truth files apart.";
	public static final String INCORRECT_LABEL_COUNT = "The number of ground truth images differs from the number of images.";

	public static final String FINISHED_T = "Training has finished.";
	public static final String FINISHED_A = "Analysis has finished.";
	public static final String FINISHED_V = "Validation has finished.";

	public static final String ABOUT = "ZalteTra " + VERSION + "\n \n"
			+ "Finds pancreatic islets in colour microscope images:\n"
			+ "trains a pixel classifier from images and their ground truth,\n"
			+ "analyses folders of images (islet outlines, sizes, histograms, results CSV)\n"
			+ "and validates a classifier against ground truth.";

	/**
	 * The constructor is private, so the class only serves its constants and no instance can be
	 * created.
	 */
	private StrDefs() {
	}
}
