/*
 * Callback interface with one no-argument completion notification.
 */
package com.gardafen.members.sdk.views;

public interface Completable {
    void onCompleted();
}
