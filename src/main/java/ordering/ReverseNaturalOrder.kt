/*
 * A singleton comparator that sorts descending by swapping compareTo's operands; its reversed()
 * returns NaturalOrder.
 */
package ordering

object ReverseNaturalOrder : Comparator<Comparable<Any>> {
  override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = b.compareTo(a)
  override fun reversed(): Comparator<Comparable<Any>> = NaturalOrder
}
