// Stands in for com.quickblox.messages.model.QBEnvironment of the QuickBlox Android SDK (not served by any registry).
package com.quickblox.messages.model;

public enum QBEnvironment {
    DEVELOPMENT("development");

    private final String caption;

    QBEnvironment(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }
}
