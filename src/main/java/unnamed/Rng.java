package unnamed;

import java.util.Random;

public final class Rng {

    private static final Random rnd = new Random();

    /** A value in [0, n). */
    public static int nextInt(int n) {
        return rnd.nextInt(n);
    }

    /** True with a chance of 1 in n. */
    public static boolean chance(int n) {
        return rnd.nextInt(n) == 0;
    }

    /** A value in (-n, n). */
    public static int nextSigned(int n) {
        // Java's % keeps the sign of the dividend, so negative draws give results down to -(n-1).
        return rnd.nextInt() % n;
    }
}
