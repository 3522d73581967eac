package app.image;

/**
 * Told when an image could not be loaded, so the caller can show a fallback instead.
 */
public interface ImageCallback
{
  void onLoadFailed();
}
