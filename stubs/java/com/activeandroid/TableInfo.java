// Stands in for ActiveAndroid (com.activeandroid, the SQLite ORM, not served by any registry): the table of one Model class, with a column per @Column field.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TableInfo {

    public static final String ID = "Id";

    private final String tableName;
    private final Map<String, Field> columns = new LinkedHashMap<>();

    TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        tableName = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null && !Modifier.isStatic(field.getModifiers()) && !columns.containsKey(column.name())) {
                    field.setAccessible(true);
                    sqlType(field.getType());
                    columns.put(column.name(), field);
                }
            }
        }
    }

    public String getTableName() {
        return tableName;
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName)
                .append("\" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> column : columns.entrySet()) {
            sql.append(", \"").append(column.getKey()).append("\" ").append(sqlType(column.getValue().getType()));
        }
        return sql.append(")").toString();
    }

    /**
     * Types outside this list, such as Date, Calendar or char, throw here; ActiveAndroid maps char
     * to TEXT and stores Date and Calendar through its built-in type serializers.
     */
    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        if (type == String.class || type == CharSequence.class || type.isEnum()) {
            return "TEXT";
        }
        throw new IllegalArgumentException("Unsupported column type: " + type.getName());
    }

    ContentValues toValues(Model entity) {
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                String name = column.getKey();
                Object value = column.getValue().get(entity);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Model) {
                    values.put(name, ((Model) value).getId());
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value);
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else if (value instanceof byte[]) {
                    values.put(name, (byte[]) value);
                } else if (value instanceof Enum) {
                    values.put(name, ((Enum<?>) value).name());
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void fill(Model entity, Cursor cursor) {
        try {
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                int index = cursor.getColumnIndex(column.getKey());
                if (index < 0) {
                    continue;
                }
                Field field = column.getValue();
                Class<?> type = field.getType();
                if (cursor.isNull(index)) {
                    if (!type.isPrimitive()) {
                        field.set(entity, null);
                    }
                    continue;
                }
                Object value;
                if (type == int.class || type == Integer.class) {
                    value = cursor.getInt(index);
                } else if (type == long.class || type == Long.class) {
                    value = cursor.getLong(index);
                } else if (type == short.class || type == Short.class) {
                    value = cursor.getShort(index);
                } else if (type == byte.class || type == Byte.class) {
                    value = (byte) cursor.getInt(index);
                } else if (type == boolean.class || type == Boolean.class) {
                    value = cursor.getInt(index) != 0;
                } else if (type == float.class || type == Float.class) {
                    value = cursor.getFloat(index);
                } else if (type == double.class || type == Double.class) {
                    value = cursor.getDouble(index);
                } else if (type == byte[].class) {
                    value = cursor.getBlob(index);
                } else if (type.isEnum()) {
                    value = Enum.valueOf((Class<? extends Enum>) type, cursor.getString(index));
                } else if (Model.class.isAssignableFrom(type)) {
                    Class<? extends Model> refType = (Class<? extends Model>) type;
                    long id = cursor.getLong(index);
                    value = Cache.getEntity(refType, id);
                    if (value == null) {
                        value = new Select().from(refType).where(ID + " = ?", id).executeSingle();
                    }
                } else {
                    value = cursor.getString(index);
                }
                field.set(entity, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
