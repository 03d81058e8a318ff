/*
 * Replacement for ActiveAndroid's From (com.activeandroid, not served): the rows of one model's
 * table, in the order asked for.
 */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public class From {

    private final Class<? extends Model> type;
    private String orderBy;

    From(Class<? extends Model> type) {
        this.type = type;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        List<T> result = new ArrayList<>();
        try (Cursor cursor = ActiveAndroid.getDatabase(type).query(ActiveAndroid.tableName(type), null, null, null, null, null, orderBy)) {
            while (cursor.moveToNext()) result.add((T) Model.fromCursor(type, cursor));
        }
        return result;
    }
}
