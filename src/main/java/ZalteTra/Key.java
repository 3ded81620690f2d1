package ZalteTra;

/**
 * Keys of the settings in {@link Parameters}: the folders and files with their
 * patterns, and the values kept between ImageJ runs.
 */
public enum Key {
	IN_ANALYSIS, IN_TRAINING, IN_EVAL, GT_DIR, OUTPUT_A, VALIDATION,
	CLASSIFIER_NAME, OLD_CLASSIFIER_NAME, OPERATOR, PIXSIZE, THRDIAM
}
