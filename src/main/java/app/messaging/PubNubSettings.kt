/*
 * Holds the auth key, subscriber key and channel for live messaging.
 */
package app.messaging

class PubNubSettings(val authKey: String, val subscriberKey: String, val channel: String)
