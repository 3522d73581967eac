// Stands in for ActiveAndroid (com.activeandroid, the SQLite ORM, not served by any registry): opens the database and runs transactions on it.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        Cache.initialize(context.getApplicationContext());
    }

    public static SQLiteDatabase getDatabase() {
        return Cache.openDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
