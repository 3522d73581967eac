/*
 * Receives a single AppStartupStatus result through onResult.
 */
package app.ui

import com.gardafen.members.sdk.utils.BackgroundDownloader

interface ResultListener {
    fun onResult(status: BackgroundDownloader.AppStartupStatus)
}
