package ZalteTra;

/**
 * Pixel size of the particles (islets) in µm at the optical magnification.
 */
public class ParticleFilter {
	private final double pixelWidth;
	private final double pixelHeight;

	/**
	 * @param dx pixel width, µm
	 * @param dy pixel height, µm
	 * @param magnif optical magnification
	 */
	public ParticleFilter(double dx, double dy, double magnif) {
		// Size in the specimen: a 2 µm pixel at magnification 4 gives 0.5 µm. A zero magnification
		// gives infinity.
		this.pixelWidth = dx / magnif;
		this.pixelHeight = dy / magnif;
	}
}
