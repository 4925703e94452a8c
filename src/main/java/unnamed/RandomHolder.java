/*
 * Wraps a java.util.Random in a Handle, seeded explicitly or from the clock.
 */
package unnamed;

import java.util.Random;

public final class RandomHolder extends Handle {

    public Random random;

    public RandomHolder() {
        // The int cast keeps only the low 32 bits of the millisecond clock.
        this((int) System.currentTimeMillis());
    }

    public RandomHolder(int seed) {
        super((byte) 21);
        this.random = new Random(seed);
    }
}
