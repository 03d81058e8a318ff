/*
 * Replacement for ActiveAndroid's Model (com.activeandroid, not served): a row of its class's
 * table, saved, read and deleted through Android's SQLite. Fields marked @Column are stored.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

public abstract class Model {

    private Long id;

    public final Long getId() {
        return id;
    }

    public final Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : ActiveAndroid.columns(getClass())) {
                String column = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                // Besides boolean, number and null, this stub stores any value as its toString
                // text, while ActiveAndroid stores a related model as its id and a Date through a
                // type serializer.
                if (value == null) values.putNull(column);
                else if (value instanceof Boolean) values.put(column, (Boolean) value ? 1 : 0);
                else if (value instanceof Number && !(value instanceof Double || value instanceof Float)) values.put(column, ((Number) value).longValue());
                else if (value instanceof Number) values.put(column, ((Number) value).doubleValue());
                else values.put(column, value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = ActiveAndroid.tableName(getClass());
        if (id == null) {
            id = ActiveAndroid.getDatabase(getClass()).insert(table, null, values);
        } else {
            ActiveAndroid.getDatabase(getClass()).update(table, values, "Id = ?", new String[]{String.valueOf(id)});
        }
        return id;
    }

    public final void delete() {
        if (id == null) return;
        ActiveAndroid.getDatabase(getClass()).delete(ActiveAndroid.tableName(getClass()), "Id = ?", new String[]{String.valueOf(id)});
        id = null;
    }

    public static <T extends Model> T fromCursor(Class<T> type, Cursor cursor) {
        try {
            T model = type.getDeclaredConstructor().newInstance();
            ((Model) model).id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field field : ActiveAndroid.columns(type)) {
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                Class<?> t = field.getType();
                // Fields of any other type are not read back in this stub.
                if (cursor.isNull(index) && !t.isPrimitive()) field.set(model, null);
                else if (t == String.class) field.set(model, cursor.getString(index));
                else if (t == int.class || t == Integer.class) field.set(model, cursor.getInt(index));
                else if (t == long.class || t == Long.class) field.set(model, cursor.getLong(index));
                else if (t == double.class || t == Double.class) field.set(model, cursor.getDouble(index));
                else if (t == float.class || t == Float.class) field.set(model, cursor.getFloat(index));
                else if (t == boolean.class || t == Boolean.class) field.set(model, cursor.getInt(index) != 0);
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
