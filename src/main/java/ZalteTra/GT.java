package ZalteTra;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Classes of the ground truth: islet, background and exocrine tissue,
 * in the order of the classifier's class attribute.
 */
public enum GT {
	ISL(0), BG(1), EXO(2);

	private final int classIdx;

	/**
	 * Grey value of each class in a ground truth image
	 */
	public static BidiMap<GT, Integer> map = new DualHashBidiMap<GT, Integer>();

	static {
		resetMap();
	}

	GT(int classIdx) {
		this.classIdx = classIdx;
	}

	/**
	 * @return index of the class ("ClassI", "ClassB", "ClassE")
	 */
	public int toInt() {
		return classIdx;
	}

	/**
	 * Sets the grey values of 8-bit label images: islet 255, background 0, exocrine 128
	 */
	public static void resetMap() {
		map.clear();
		map.put(ISL, 255);
		map.put(BG, 0);
		map.put(EXO, 128);
	}
}
