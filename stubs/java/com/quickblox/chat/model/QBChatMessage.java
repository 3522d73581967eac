// Stands in for com.quickblox.chat.model.QBChatMessage of the QuickBlox Android SDK (not served by any registry).
package com.quickblox.chat.model;

public class QBChatMessage {
    private String body;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
