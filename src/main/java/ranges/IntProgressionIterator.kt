/*
 * Yields Ints from first in steps of step, stopping after it returns a value equal to last; if
 * step points away from last, hasNext is false from the start.
 */
package ranges

import java.util.NoSuchElementException

public class IntProgressionIterator(first: Int, last: Int, step: Int) : IntIterator() {
    private val finalElement: Int = last
    private var hasNext: Boolean = if (step > 0) first <= last else first >= last
    private val step: Int = step
    private var next: Int = if (hasNext) first else finalElement

    public override fun hasNext(): Boolean = hasNext

    public override fun nextInt(): Int {
        val value = next
        // For first 1, last 5, step 2 it yields 1, 3, 5, then throws.
        if (value == finalElement) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        }
        else {
            next += step
        }
        return value
    }
}
