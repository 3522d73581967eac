/*
 * Counts overlapping user connections and accrues wall-clock time only while the count is above
 * zero, from the first connect to the last disconnect.
 */
package usage

import app.ui.TdLog
import java.util.concurrent.TimeUnit

class ConnectionTimer {

    private var connectionCount = 0

    private var accruedMillis = 0L
    private var lastConnectedAt = 0L

    fun onUserConnected() {
        connectionCount++
        TdLog.logDebug(this, "User connected, current count is $connectionCount")

        if (connectionCount == 1) {
            // First connection
            lastConnectedAt = System.currentTimeMillis()
        }
    }

    fun onUserDisconnected() {
        connectionCount--
        TdLog.logDebug(this, "User disconnected, current count is $connectionCount")

        if (connectionCount == 0) {
            // Last disconnection
            accrueTime()
            lastConnectedAt = 0L
        }
    }

    fun isAccrualThresholdReached(): Boolean {
        // true once at least two minutes of connected time have accrued
        accrueTime()
        // toMinutes truncates, so 119,999 ms gives false and 120,000 ms gives true.
        return TimeUnit.MILLISECONDS.toMinutes(accruedMillis) >= 2
    }

    /**
     * Adds the time since the mark and then moves the mark to now, so repeated calls never count
     * the same interval twice. While the mark is 0, meaning no one is connected, it does nothing.
     */
    private fun accrueTime() {
        if (lastConnectedAt > 0L) {
            val now = System.currentTimeMillis()
            accruedMillis += now - lastConnectedAt
            lastConnectedAt = now
            TdLog.logDebug(
                this,
                "Time counted, current accrued time (seconds): ${TimeUnit.MILLISECONDS.toSeconds(accruedMillis)}"
            )
        }
    }
}
