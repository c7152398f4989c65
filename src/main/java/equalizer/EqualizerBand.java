/*
 * Clamps the level into minLevel..maxLevel; with the range -1500..1500, for example, 32767 becomes
 * 1500.
 */
package equalizer;

/** One band of the equalizer, with its stored level kept within the band's range. */
public class EqualizerBand {
    private final short level;

    public EqualizerBand(short band, short minLevel, short maxLevel, int centerFreq, short level) {
        this.level = (short) Math.max(minLevel, Math.min(maxLevel, level));
    }

    public short getLevel() {
        return level;
    }
}
