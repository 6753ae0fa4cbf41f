package random;

import java.util.concurrent.ThreadLocalRandom;

import kotlin.random.Random;

/**
 * kotlin.random.Random drawing from the JDK's per-thread generator.
 */
public class DefaultRandom extends Random {

    /**
     * The upper bitCount bits of a random int, moved down; bitCount 0 gives 0.
     */
    @Override
    public int nextBits(int bitCount) {
        return ThreadLocalRandom.current().nextInt() >>> (32 - bitCount) & (-bitCount >> 31);
    }
}
