/*
 * Application subclass whose dependency setup installs a CardScanBridge as the static
 * SdkCore.sessionListener, which the timer services use to build notifications, and starts
 * InteractionTracker with this application.
 */
package com.gardafen.members;

import android.content.Context;

import app.base2.BaseApplication;
import app.base2.CardScanBridge;
import app.ui.InteractionTracker;

import com.gardafen.members.sdk.SdkCore;

public class App
    extends BaseApplication
{
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    protected void initDependencies() {
        SdkCore.sessionListener = new CardScanBridge();
        InteractionTracker.init(this);

    }

}
