/*
 * Returns the first element that is an instance of the given class, cast to it, or null if none
 * is.
 */
package app.ui2

internal fun <T : Any> Collection<*>.firstInstanceOf(clazz: Class<T>): T?
    = find { return@find clazz.isInstance(it) } as T?
