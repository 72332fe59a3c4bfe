package com.garvafen.drillvehicle;

/**
 * Headlight quality presets.
 *
 * <p>The three named settings decide the shadow and beam switches, and {@link #CUSTOM} leaves the
 * switches as they are set by hand.
 */
public enum LightQuality {
    HIGH(true, true, true, 24),

    MEDIUM(true, false, true, 12),

    LOW(false, false, false, 12),

    /** Whatever the switches say. */
    CUSTOM(true, true, true, 24);

    /** Block shadows. */
    public final boolean shadows;
    public final boolean entityShadows;
    /** Visible light beams. */
    public final boolean beams;
    public final int beamQuality;

    LightQuality(final boolean shadows, final boolean entityShadows, final boolean beams, final int beamQuality) {
        this.shadows = shadows;
        this.entityShadows = entityShadows;
        this.beams = beams;
        this.beamQuality = beamQuality;
    }

    /**
     * True when these switches match this quality. Entity shadows are ignored while shadows are off,
     * and beam quality while beams are off.
     */
    public boolean looksLike(
            final boolean shadows, final boolean entityShadows, final boolean beams, final int beamQuality) {
        // Example: (false, true, false, 96) looks like LOW, because entity shadows and beam
        // quality are both ignored.
        return this.shadows == shadows
                && (!shadows || this.entityShadows == entityShadows)
                && this.beams == beams
                && (!beams || this.beamQuality == beamQuality);
    }

    /** Which named quality the switches describe, or {@link #CUSTOM} for none of them. */
    public static LightQuality matching(
            final boolean shadows, final boolean entityShadows, final boolean beams, final int beamQuality) {
        // Tried in this order and the first match wins. CUSTOM is left out so it only comes back
        // as "none matched".
        for (final LightQuality quality : new LightQuality[] {HIGH, MEDIUM, LOW}) {
            if (quality.looksLike(shadows, entityShadows, beams, beamQuality)) {
                return quality;
            }
        }
        return CUSTOM;
    }

    /** The next of the three named qualities, wrapping. */
    public LightQuality next() {
        return switch (this) {
            case HIGH -> MEDIUM;
            case MEDIUM -> LOW;
            // LOW wraps to HIGH, and CUSTOM also goes to HIGH.
            default -> HIGH;
        };
    }
}
