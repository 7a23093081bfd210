/*
 * Random source that returns the calling thread's ThreadLocalRandom instance.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

public class ThreadLocalRandomSource : AbstractPlatformRandom() {
    public override fun getImpl(): Random = ThreadLocalRandom.current()
}
