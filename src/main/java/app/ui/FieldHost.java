package app.ui;

/**
 * A field view that shows a loading state while the work it started (a request, a screen load)
 * runs, and hides it when that work is done.
 */
public interface FieldHost
{
  void showLoading();

  void hideLoading();
}
