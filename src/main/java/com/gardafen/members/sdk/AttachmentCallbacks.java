package com.gardafen.members.sdk;

/**
 * Told when an option of the attachment picker has been chosen (the picker then closes).
 */
public interface AttachmentCallbacks {

    void onOptionSelected();
}
