/*
 * Runs one fingerprint sign-in prompt on Android M and later, turning system authentication
 * callbacks into icon and status text changes and then into delayed FingerprintListener calls.
 * authenticate starts a scan with a fresh CancellationSignal and cancel stops it, setting a flag
 * that mutes later error callbacks. Each status message goes through showStatus, which schedules
 * resetHint to restore the neutral prompt 1600 ms later; success removes that pending reset.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.DrawableIds;

import com.gardafen.members.sdk.SdkCore;

@TargetApi(Build.VERSION_CODES.M)
public final class FingerprintHandler extends FingerprintManager.AuthenticationCallback
{
  private final FingerprintManager manager;
  private final ImageView icon;
  private final TextView statusText;
  private final FingerprintListener listener;
  private CancellationSignal cancelSignal;
  /**
   * Nothing here resets this count, so every failure from the third on takes the reset branch.
   */
  private int failedAttempts;
  private boolean cancelled;

  public FingerprintHandler(FingerprintManager manager, ImageView icon, TextView statusText, FingerprintListener listener)
  {
    this.manager = manager;
    this.icon = icon;
    this.statusText = statusText;
    // Screen readers get the full instruction, while resetHint later shows the shorter "Touch
    // sensor".
    statusText.setContentDescription(SdkCore.sessionListener.getLocalizedString("Touch fingerprint sensor to sign in"));

    this.listener = listener;
  }

  @SuppressLint("MissingPermission")
  public boolean isAvailable()
  {
    return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
  }

  private void showStatus(CharSequence text)
  {
    icon.setImageResource(DrawableIds.fingerprintError);
    // Show status, but don't persist unauthorized states
    statusText.setText(text);
    //accessibility
    statusText.setContentDescription(text + " " + SdkCore.sessionListener.getLocalizedString( "Touch fingerprint sensor to sign in") );
    statusText.setTextColor(0xFFF4511E);// fingerprint UI error component
    // Removing the pending reset first restarts the 1600 ms timer, so each new message stays for
    // the full delay.
    statusText.removeCallbacks(resetHint);
    statusText.postDelayed(resetHint, 1600);
    statusText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
  }

  @SuppressLint("MissingPermission")
  public void authenticate(FingerprintManager.CryptoObject cryptoObject)
  {
    // Without hardware or an enrolled finger it returns silently, leaving the icon and listener
    // untouched.
    if (!isAvailable()) return;

    cancelSignal = new CancellationSignal();
    cancelled = false;
    manager.authenticate(cryptoObject, cancelSignal, 0 /* flags */, this, null);

    icon.setImageResource(DrawableIds.fingerprintIcon);
  }

  public void cancel()
  {
    if (cancelSignal != null)
    {
      cancelled = true;
      cancelSignal.cancel();
      cancelSignal = null;
    }
  }

  @Override
  public void onAuthenticationError(int errMsgId, final CharSequence errString)
  {
    // Errors arriving after cancel() are ignored, so a deliberate cancel shows no error and calls
    // no listener.
    if (cancelled)
      return;

    showStatus(errString);
    // Both calls wait the same 1600 ms as resetHint, so the listener reacts only after the error
    // text has been shown.
    icon.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        listener.onError();
      }
    }, 1600);

    statusText.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        listener.onReset();
      }
    }, 1600);
  }

  @Override
  public void onAuthenticationFailed()
  {
    failedAttempts++;

    // After more than 2 failed attempts the listener is reset
    if (failedAttempts > 2 && listener != null)
    {
      // Example: failures 1 and 2 show "Fingerprint not recognized. Try again.", while failure 3
      // shows only the first sentence and schedules onReset.
      statusText.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          listener.onReset();
        }
      }, 1600);

      showStatus(SdkCore.sessionListener.getLocalizedString("Fingerprint not recognized."));
    }
    else
      showStatus(SdkCore.sessionListener.getLocalizedString("Fingerprint not recognized.") + " " + SdkCore.sessionListener.getLocalizedString("Try again."));
  }

  @Override
  public void onAuthenticationHelp(int helpMsgId, final CharSequence helpString)
  {
    showStatus(helpString);
  }

  @Override
  public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
  {
    // Stops a pending resetHint from overwriting the success state set below.
    statusText.removeCallbacks(resetHint);

    icon.setImageResource(DrawableIds.fingerprintSuccess);
    statusText.setTextColor(0xFF009688);// Fingerprint UI success component
    statusText.setText(SdkCore.sessionListener.getLocalizedString( "Fingerprint recognized"));
    icon.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        listener.onSuccess();
      }
    }, 1000);
  }


  /**
   * Field initializers run before the constructor body, so this exists before any callback can
   * post it.
   */
  private Runnable resetHint = new Runnable()
  {
    @Override
    public void run()
    {
      statusText.setTextColor(0x42000000);// Fingerprint UI's normal state reminder color
      statusText.setText(SdkCore.sessionListener.getLocalizedString( "Touch sensor"));
      statusText.setContentDescription(SdkCore.sessionListener.getLocalizedString( "Touch fingerprint sensor to sign in"));
      icon.setImageResource(DrawableIds.fingerprintIcon);
    }
  };

  public static interface FingerprintListener
  {
    public void onSuccess();
    public void onReset();
    public void onError();
  }
}
