/**
 * Unit conversions for layout values.
 */
public final class Units {

    /**
     * Example: 25 percent of 240 gives 60.
     */
    public static int percentOf(int value, int total) {
        // Multiplies before dividing, so 33 percent of 10 gives 3, not 0.
        return value * total / 100;
    }
}
