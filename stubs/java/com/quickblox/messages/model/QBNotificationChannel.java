// Stands in for com.quickblox.messages.model.QBNotificationChannel of the QuickBlox Android SDK (not served by any registry).
package com.quickblox.messages.model;

public enum QBNotificationChannel {
    PULL("pull");

    private final String caption;

    QBNotificationChannel(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }
}
