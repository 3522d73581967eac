// Stands in for ActiveAndroid (com.activeandroid, the SQLite ORM, not served by any registry): holds the open database, the table of each Model class and the loaded rows.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;

public final class Cache {

    private static final String DATABASE_NAME = "Application.db";

    private static SQLiteOpenHelper openHelper;
    private static final Map<Class<? extends Model>, TableInfo> tables = new HashMap<>();
    private static final LruCache<String, Model> entities = new LruCache<>(1024);

    private Cache() {
    }

    /**
     * Unlike ActiveAndroid, which ignores a second initialize, this reopens the database and
     * forgets cached tables and rows; tables are made on first use, not all at creation.
     */
    static synchronized void initialize(Context context) {
        if (openHelper != null) {
            openHelper.close();
        }
        tables.clear();
        entities.evictAll();
        openHelper = new DatabaseHelper(context, DATABASE_NAME, 1);
    }

    static synchronized SQLiteDatabase openDatabase() {
        if (openHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        return openHelper.getWritableDatabase();
    }

    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = tables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            openDatabase().execSQL(info.createSql());
            tables.put(type, info);
        }
        return info;
    }

    private static String key(Class<? extends Model> type, long id) {
        return getTableInfo(type).getTableName() + "@" + id;
    }

    public static Model getEntity(Class<? extends Model> type, long id) {
        return entities.get(key(type, id));
    }

    static void addEntity(Model entity) {
        entities.put(key(entity.getClass(), entity.getId()), entity);
    }

    static void removeEntity(Model entity) {
        entities.remove(key(entity.getClass(), entity.getId()));
    }
}
