package app.ui;

/**
 * Told about the server-side check of a field value: when a check starts (or an edit makes the
 * last result stale), its result (a null message means the value is valid), and a failed request.
 */
public interface AsyncValidationListener
{
  void onStart();

  void onResult(long requestId, String invalidMessage);

  void onError(long requestId, String reason);
}
