package ZalteTra.colorcorrector;

import ij.process.ColorProcessor;

/**
 * Tells whether a colour image has no blue channel.
 */
public class BlueChannel {
    private final ColorProcessor ip;

    public BlueChannel(ColorProcessor ip) {
        this.ip = ip;
    }

    /**
     * @param inventBlue replace blue in any case
     * @return true when inventBlue is set or the blue channel is all 0
     */
    public boolean isMissing(boolean inventBlue) {
        return inventBlue || ip.getChannel(3, null).getStatistics().max == 0;
    }
}
