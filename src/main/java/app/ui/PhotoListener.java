package app.ui;

import com.gardafen.members.sdk.data.Photo;

/**
 * Gets the photo chosen in a photo modal; isReplacement tells that it replaces a photo already
 * held (the one with the same uuid).
 */
public interface PhotoListener
{
  void onPhotoSelected(Photo photo, boolean isReplacement);
}
