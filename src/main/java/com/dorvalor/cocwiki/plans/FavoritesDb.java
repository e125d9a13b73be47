package com.dorvalor.cocwiki.plans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.dorvalor.cocwiki.plans.FavoritesDb.FavoritesDbHelper.Entry;

/**
 * Database interface class.
 * <p>DB structure: (TABLE{column\column}:) favorites{title, planId, type, level}</p>
 */

public class FavoritesDb {
    private FavoritesDbHelper dbHelper;

    public FavoritesDb(Context context) {
        dbHelper = new FavoritesDbHelper(context);
    }

    /**
     * Finds plan by ID in database.
     * @param planId - plan ID to be searched in database
     * @return {@link Plan} object or null if plan was not found
     */
    public Plan findById(int planId) {
        Plan plan = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = { Entry.COLUMN_NAME_PLAN_ID, Entry.COLUMN_NAME_TITLE, Entry.COLUMN_NAME_LEVEL, Entry.COLUMN_NAME_TYPE };
        Cursor c = db.query(Entry.TABLE_NAME, projection, Entry.COLUMN_NAME_PLAN_ID + " = " +planId, null, null, null, null);
        // If plan was not found
        if (c.getCount() == 0) {
            c.close();
            db.close();
        }
        else {
            // Read plan information from DB
            plan = new Plan();
            c.moveToFirst();
            plan.setId(c.getInt(c.getColumnIndexOrThrow(Entry.COLUMN_NAME_PLAN_ID)));
            plan.setName(c.getString(c.getColumnIndexOrThrow(Entry.COLUMN_NAME_TITLE)));
            plan.setLevel(c.getInt(c.getColumnIndexOrThrow(Entry.COLUMN_NAME_LEVEL)));
            plan.setType(Plan.PlanType.valueOf(c.getString(c.getColumnIndexOrThrow(Entry.COLUMN_NAME_TYPE))));
            c.close();
            db.close();
        }
        return plan;
    }

    /**
     * Adds plan to favourites list.
     * @param plan - {@link Plan} to be added to favourites
     */
    public void addToFavorites(Plan plan) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Put plan in Android ContentValues
        values.put(Entry.COLUMN_NAME_PLAN_ID, plan.getId());
        values.put(Entry.COLUMN_NAME_TITLE, plan.getName());
        values.put(Entry.COLUMN_NAME_LEVEL, plan.getLevel());
        values.put(Entry.COLUMN_NAME_TYPE, plan.getType().toString());
        // Put plan into database
        db.insertOrThrow(Entry.TABLE_NAME, null, values);
        db.close();
    }

    /**
     * Removes plan from favourites list.
     * @param plan - {@link Plan} to be removed from favourites
     */
    public void removeFromFavorites(Plan plan) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Remove plan from database
        db.delete(Entry.TABLE_NAME, Entry.COLUMN_NAME_PLAN_ID + " = " + plan.getId(), null);
        db.close();
    }

    /**
     * Gets all favourites plans.
     * @return Array of {@link Plan} objects.
     */
    public Plan[] getFavorites() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = { Entry.COLUMN_NAME_PLAN_ID, Entry.COLUMN_NAME_TITLE, Entry.COLUMN_NAME_LEVEL, Entry.COLUMN_NAME_TYPE };
        // Query all favourites table
        Cursor c = db.query(Entry.TABLE_NAME, projection, null, null, null, null, null);
        Plan[] plans = new Plan[c.getCount()];
        c.moveToFirst();
        // Convert all plans from cursor into Plan array
        while (!c.isAfterLast()) {
            plans[c.getPosition()] = new Plan();
            Plan plan = plans[c.getPosition()];
            plan.setId(c.getInt(c.getColumnIndexOrThrow(Entry.COLUMN_NAME_PLAN_ID)));
            plan.setName(c.getString(c.getColumnIndexOrThrow(Entry.COLUMN_NAME_TITLE)));
            plan.setLevel(c.getInt(c.getColumnIndexOrThrow(Entry.COLUMN_NAME_LEVEL)));
            plan.setType(Plan.PlanType.valueOf(c.getString(c.getColumnIndexOrThrow(Entry.COLUMN_NAME_TYPE))));
            c.moveToNext();
        }
        c.close();
        db.close();
        return plans;
    }

    /**
     * Closes database.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Helper class, that manages database file creation, stored in local storage.
     */
    static class FavoritesDbHelper extends SQLiteOpenHelper {
        public static final int DATABASE_VERSION = 1;
        public static final String DATABASE_NAME = "application.db";

        public static class Entry implements BaseColumns {
            public static final String TABLE_NAME = "favorites";
            public static final String COLUMN_NAME_PLAN_ID = "planId";
            public static final String COLUMN_NAME_TITLE = "title";
            public static final String COLUMN_NAME_TYPE = "type";
            public static final String COLUMN_NAME_LEVEL = "level";
        }

        public FavoritesDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String createRequest = "CREATE TABLE " + FavoritesDbHelper.Entry.TABLE_NAME + " (" + Entry._ID
                    + " INTEGER PRIMARY KEY, " + Entry.COLUMN_NAME_PLAN_ID + " INT, " + Entry.COLUMN_NAME_TITLE + " STRING," +
                    Entry.COLUMN_NAME_LEVEL + " INT, " + Entry.COLUMN_NAME_TYPE + " STRING)";
            db.execSQL(createRequest);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + FavoritesDbHelper.Entry.TABLE_NAME);
            onCreate(db);
        }
    }

}
