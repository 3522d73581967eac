/*
 * Declares a one-argument property type that adds no members to Property1.
 */
package reflect

interface Property2<T, V> : Property1<T, V>, Property<V>
