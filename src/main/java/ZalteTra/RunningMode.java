package ZalteTra;

/**
 * The jobs of the plugin.
 */
public enum RunningMode {
	ANALYSIS, TRAINING, VALIDATION;

	/**
	 * @return key of the input folder of this mode
	 */
	public Key key() {
		switch (this) {
		case TRAINING:
			return Key.IN_TRAINING;
		case VALIDATION:
			return Key.IN_EVAL;
		// ANALYSIS and any other constant use the analysis folder.
		default:
			return Key.IN_ANALYSIS;
		}
	}
}
