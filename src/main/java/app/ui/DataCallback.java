/*
 * Callback that hands a screen and a raw result map back.
 */
package app.ui;

import app.base.BaseScreen;

import java.util.HashMap;

public interface DataCallback
{
  public void onResult(BaseScreen screen, HashMap payloadData);
}
