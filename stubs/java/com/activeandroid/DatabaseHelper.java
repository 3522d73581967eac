// Stands in for ActiveAndroid (com.activeandroid, the SQLite ORM, not served by any registry): opens the database file and records the schema version an upgrade came from.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {

    /** The schema version the database was upgraded from in this process, -1 when it was not upgraded. */
    public static int upgradedFrom = -1;

    public DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradedFrom = oldVersion;
    }
}
