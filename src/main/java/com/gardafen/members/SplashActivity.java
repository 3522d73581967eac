/*
 * Splash screen that adds nothing to BaseSplashActivity's behavior.
 */
package com.gardafen.members;

import app.base2.BaseSplashActivity;

public class SplashActivity
    extends BaseSplashActivity
{
}
