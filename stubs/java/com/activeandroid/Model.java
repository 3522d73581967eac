// Stands in for ActiveAndroid (com.activeandroid, the SQLite ORM, not served by any registry): the base of a class whose objects are rows of its @Table.
package com.activeandroid;

import android.database.Cursor;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

public abstract class Model {

    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    /**
     * Unlike ActiveAndroid, save and delete here send no change notice to the content resolver.
     */
    public final Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        if (mId == null) {
            long id = ActiveAndroid.getDatabase().insert("\"" + info.getTableName() + "\"", null, info.toValues(this));
            if (id != -1) {
                mId = id;
            }
        } else {
            ActiveAndroid.getDatabase().update("\"" + info.getTableName() + "\"", info.toValues(this),
                    TableInfo.ID + " = ?", new String[] {mId.toString()});
        }
        if (mId != null) {
            Cache.addEntity(this);
        }
        return mId;
    }

    public final void delete() {
        if (mId == null) {
            return;
        }
        TableInfo info = Cache.getTableInfo(getClass());
        ActiveAndroid.getDatabase().delete("\"" + info.getTableName() + "\"", TableInfo.ID + " = ?",
                new String[] {mId.toString()});
        Cache.removeEntity(this);
        mId = null;
    }

    public final void loadFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(TableInfo.ID));
        Cache.addEntity(this);
        Cache.getTableInfo(getClass()).fill(this, cursor);
    }

    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        if (mId == null) {
            return new ArrayList<>();
        }
        return new Select().from(type).where("\"" + foreignKey + "\" = ?", mId).execute();
    }
}
