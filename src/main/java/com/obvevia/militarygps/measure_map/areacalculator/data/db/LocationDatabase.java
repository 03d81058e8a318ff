package com.obvevia.militarygps.measure_map.areacalculator.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The database of saved locations, opened once for the whole app by init: the corners of the shape
 * saved on the measure map, in the order they were set.
 */
public class LocationDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "locations.db";
    private static final int DATABASE_VERSION = 1;

    private static LocationDatabase instance;

    private LocationDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new LocationDatabase(context.getApplicationContext());
        }
    }

    public static LocationDatabase getInstance() {
        return instance;
    }

    /** The saved corners as {latitude, longitude}, in the order they were set. */
    public List<double[]> getLocations() {
        List<double[]> locations = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("locations", new String[]{"latitude", "longitude"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) locations.add(new double[]{cursor.getDouble(0), cursor.getDouble(1)});
        }
        return locations;
    }

    /** Saves these corners in place of the ones saved before. */
    public void replaceLocations(String name, List<double[]> locations) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("locations", null, null);
            for (double[] location : locations) {
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("latitude", location[0]);
                values.put("longitude", location[1]);
                db.insert("locations", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, latitude REAL, longitude REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
