// Stands in for com.quickblox.messages.model.QBTagsQuery of the QuickBlox Android SDK (not served by any registry).
package com.quickblox.messages.model;

public class QBTagsQuery {
}
