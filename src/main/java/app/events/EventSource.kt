/*
 * Names where an event came from; FROM_CONTROLLER is the only source.
 */
package app.events

enum class EventSource { FROM_CONTROLLER }
