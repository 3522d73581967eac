// Stands in for ActiveAndroid (com.activeandroid, the SQLite ORM, not served by any registry): a query over a Model's table, run on SQLite.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a SELECT on the Model's table with only a WHERE filter and a LIMIT, and loads rows into
 * cached or new entities; unlike ActiveAndroid's From, it has no joins, orderBy, groupBy, having
 * or offset.
 */
public final class From {

    private final Class<? extends Model> type;
    private String where;
    private final List<String> arguments = new ArrayList<>();

    From(Class<? extends Model> type) {
        this.type = type;
    }

    public From where(String clause, Object... args) {
        where = where == null ? clause : "(" + where + ") AND (" + clause + ")";
        for (Object arg : args) {
            if (arg instanceof Model) {
                arg = ((Model) arg).getId();
            } else if (arg instanceof Boolean) {
                arg = (Boolean) arg ? 1 : 0;
            } else if (arg instanceof Enum) {
                arg = ((Enum<?>) arg).name();
            }
            arguments.add(arg == null ? null : arg.toString());
        }
        return this;
    }

    private Cursor query(String columns, String limit) {
        String sql = "SELECT " + columns + " FROM \"" + Cache.getTableInfo(type).getTableName() + "\""
                + (where != null ? " WHERE " + where : "") + (limit != null ? " LIMIT " + limit : "");
        return ActiveAndroid.getDatabase().rawQuery(sql, arguments.toArray(new String[0]));
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> load(String limit) {
        List<T> entities = new ArrayList<>();
        try (Cursor cursor = query("*", limit)) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(TableInfo.ID));
                Model entity = Cache.getEntity(type, id);
                if (entity == null) {
                    entity = newInstance();
                }
                entity.loadFromCursor(cursor);
                entities.add((T) entity);
            }
        }
        return entities;
    }

    private Model newInstance() {
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a " + type.getName(), e);
        }
    }

    public <T extends Model> List<T> execute() {
        return load(null);
    }

    public <T extends Model> T executeSingle() {
        List<T> entities = load("1");
        return entities.isEmpty() ? null : entities.get(0);
    }

    public boolean exists() {
        try (Cursor cursor = query("1", "1")) {
            return cursor.moveToFirst();
        }
    }
}
