// Stands in for com.quickblox.messages.model.QBEventType of the QuickBlox Android SDK (not served by any registry).
package com.quickblox.messages.model;

public enum QBEventType {
    ONE_SHOT("one_shot");

    private final String caption;

    QBEventType(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }
}
