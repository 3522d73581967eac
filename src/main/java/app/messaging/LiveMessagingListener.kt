/*
 * Callbacks for incoming encrypted live messages and for receive errors.
 */
package app.messaging

import app.transport.EncryptedMessage

interface LiveMessagingListener {
    fun onMessageReceived(message: EncryptedMessage)
    fun onError()
}
