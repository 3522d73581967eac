/*
 * Builds a mutable HashMap that holds a single EventSource key with its value.
 */
@file:JvmName("EventMapFactory")

package app.events

fun singletonMap(key: EventSource, value: Any): HashMap<EventSource, Any> {
    val map = HashMap<EventSource, Any>()
    map[key] = value
    return map
}
