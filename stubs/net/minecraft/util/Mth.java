// Stand-in for Minecraft 1.21.1's Mth: the math helpers the mod calls.
package net.minecraft.util;

public final class Mth {
    public static final float DEG_TO_RAD = (float) Math.PI / 180.0F;

    private Mth() {}

    private static final float[] QUARTERS = {0.0F, 1.0F, 0.0F, -1.0F};

    public static float sin(float rad) { return quarter(rad, 0, Math.sin(rad)); }
    public static float cos(float rad) { return quarter(rad, 1, Math.cos(rad)); }

    /** At a right angle the exact 0 or ±1, as the game gives; elsewhere the computed value. */
    private static float quarter(float rad, int shift, double computed) {
        // Away from right angles this gives the exact Math value, whereas Minecraft reads a lookup
        // table, so results can differ in the last digits.
        double turns = rad / (Math.PI / 2.0);
        long q = Math.round(turns);
        return Math.abs(turns - q) < 1.0E-6 ? QUARTERS[(int) Math.floorMod(q + shift, 4L)] : (float) computed;
    }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }
    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }

    /** Wraps an angle into [-180, 180). */
    public static float wrapDegrees(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    public static int wrapDegrees(int deg) {
        int d = deg % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    /** Interpolates between two angles along the shorter way round. */
    public static float rotLerp(float delta, float start, float end) { return start + delta * wrapDegrees(end - start); }
}
