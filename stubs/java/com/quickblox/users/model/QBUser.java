// Stands in for com.quickblox.users.model.QBUser of the QuickBlox Android SDK (not served by any registry).
package com.quickblox.users.model;

public class QBUser {
}
