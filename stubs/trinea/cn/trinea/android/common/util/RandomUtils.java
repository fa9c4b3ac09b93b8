// Stand-in for trinea's android-common RandomUtils (not served by any registry here):
// only the member the project calls.
package cn.trinea.android.common.util;

import java.util.Random;

public class RandomUtils {

    private static final Random RANDOM = new Random();

    /**
     * A random int from 0 (inclusive) to max (exclusive); 0 when max is not positive.
     */
    public static int getRandom(int max) {
        return max > 0 ? RANDOM.nextInt(max) : 0;
    }
}
