/*
 * Compares nullable comparables with null first, and exposes the shared NaturalOrder singleton as
 * a typed comparator.
 */
package ordering

@Suppress("UNCHECKED_CAST")
fun <T : Comparable<*>> compareNullable(a: T?, b: T?): Int {
  return when {
    // Identical references, including two nulls, are equal before any null check.
    a === b -> 0
    a == null -> -1
    b == null -> 1
    else -> (a as Comparable<Any>).compareTo(b)
  }
}

fun <T : Comparable<T>> naturalOrder(): Comparator<T> {
  @Suppress("UNCHECKED_CAST")
  return NaturalOrder as Comparator<T>
}
