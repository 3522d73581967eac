// Stands in for com.quickblox.messages.model.QBPlatform of the QuickBlox Android SDK (not served by any registry).
package com.quickblox.messages.model;

public enum QBPlatform {
    ANDROID("android");

    private final String caption;

    QBPlatform(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }
}
