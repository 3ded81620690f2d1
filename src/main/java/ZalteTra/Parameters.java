package ZalteTra;

import ZalteTra.util.DataAccess;

import ij.Prefs;

import java.util.EnumMap;
import java.util.Map;

/**
 * Settings of the plugin, shared by the dialog and the processing.
 * Operator, pixel size and islet size are kept between ImageJ runs.
 */
public class Parameters {

	/**
	 * Keeps values between ImageJ runs in ImageJ's preferences.
	 */
	public static class Storage {
		private static String prefsKey(Key key) {
			return "zaltetra." + key.name().toLowerCase();
		}

		public void putString(Key key, String value) {
			Prefs.set(prefsKey(key), value);
		}
	}

	public static final Storage storage = new Storage();

	private static final Map<Key, DataAccess> data = new EnumMap<>(Key.class);

	static {
		for (Key key : Key.values())
			data.put(key, new DataAccess());
		// suffix of the saved segmentations, so they are not read back as input
		setPattern(Key.OUTPUT_A, "seg");
		setPattern(Key.VALIDATION, "val");
	}

	// images are normalized already
	public static boolean prenormalized = false;
	public static boolean showNormalized = false;
	public static boolean dropBlue = false;
	public static boolean saveProbabs = false;
	public static boolean resizeBeforeNormalization = true;
	public static boolean saveNormalized = false;
	public static boolean classifierConfirmed = false;
	public static boolean classifierOwriteCheck = false;
	// images and ground truth in one folder, told apart by the GT pattern
	public static boolean useSingleDir = true;
	// subsample the images (training)
	public static boolean resize = false;
	// colour images segmented by the classifier, else B/W masks
	public static boolean useClassifier = true;
	public static boolean inventBlue = false;
	// colour normalization before background correction
	public static boolean invertedFlow = false;
	public static boolean gtFromImageName = false;
	public static boolean lightBackground = true;
	public static boolean bgPresmoothing = true;
	// processing of images handed in by tests, without reading folders
	public static boolean test = false;

	// pixel size, µm
	public static float dXpixNorm = 1.0f;
	// smallest islet diameter, µm
	public static float thrDiam = 50.0f;
	public static double optMagnif = 1.0;
	// radius of the background paraboloid, larger than an islet, px
	public static double bgRadius = 200.0;
	// image border corrected in the LBR image, px
	public static int imgBorder = 0;
	public static int subSampling = 2;

	public static String operator = "";

	// colours of the validation map: true/false positives, false/true negatives
	public static int tp = 0x00ff00;
	public static int fp = 0xff0000;
	public static int fn = 0x0000ff;
	public static int tn = 0x000000;

	/**
	 * Reads operator, pixel size and islet size of the last ImageJ run
	 */
	public Parameters() {
		operator = Prefs.get(Storage.prefsKey(Key.OPERATOR), operator);
		dXpixNorm = (float) Prefs.get(Storage.prefsKey(Key.PIXSIZE), dXpixNorm);
		thrDiam = (float) Prefs.get(Storage.prefsKey(Key.THRDIAM), thrDiam);
	}

	public static void setDouble(Key key, double value) {
		Prefs.set(Storage.prefsKey(key), value);
	}

	public static DataAccess getData(Key key) {
		return data.get(key);
	}

	public static String getPath(Key key) {
		return data.get(key).getPath();
	}

	/**
	 * Sets the path, keeping the previous one
	 */
	public static void setPath(Key key, String path) {
		data.get(key).setPath(path);
	}

	public static String getPattern(Key key) {
		return data.get(key).getPattern();
	}

	public static void setPattern(Key key, String pattern) {
		data.get(key).setPattern(pattern);
	}
}
