package app.random

import app.random2.BaseRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * This class returns a ThreadLocalRandom utility rather than any instance of Random.
 */
class ThreadLocalRandomProvider : BaseRandom(){
    /**
     * Fetched on every access, so each thread gets its own generator.
     */
    override fun getRandom(): Random = ThreadLocalRandom.current()
}
