/*
 * Replacement for ActiveAndroid's Select (com.activeandroid, not served): reads models back.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {

    public From from(Class<? extends Model> type) {
        return new From(type);
    }
}
