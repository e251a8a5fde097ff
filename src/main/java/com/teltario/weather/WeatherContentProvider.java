/*
 * Keeps weather readings and city-search results in a local SQLite database and serves them
 * through three content URIs: "weather" (match code 1), "weather/1" (code 2) and "cityfind" (code
 * 3). The nested helper creates both tables and seeds each with one placeholder row, which takes
 * _id 1 in a new table. Queries read either table, while writes are split: update changes the
 * weather table only through weather/1 and then notifies observers of that URI, and insert and
 * delete act only on cityfind.
 */
package com.teltario.weather;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class WeatherContentProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.weather.provider");

    /**
     * URIs matching none of the patterns yield NO_MATCH, which every switch below sends to its
     * default branch, throwing IllegalArgumentException.
     */
    private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURLMatcher.addURI("com.teltario.weather.provider", "weather", 1);
        // The path is the literal "1", so weather/2 or any other id gives no match.
        sURLMatcher.addURI("com.teltario.weather.provider", "weather/1", 2);
        sURLMatcher.addURI("com.teltario.weather.provider", "cityfind", 3);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Version 3; when a stored database carries a lower version, onUpgrade drops and
            // rebuilds both tables.
            super(context, "weather.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A failing CREATE is logged and swallowed, and the seed inserts below still run.
            try {
                String DB_CREATE = "CREATE TABLE weather ("
                        + "_id INTEGER PRIMARY KEY,"
                        + "cityname" + " TEXT, "
                        + "weathertext" + " TEXT, "
                        + "tempunits" + " TEXT, "
                        + "temperature" + " TEXT, "
                        + "realfeel" + " TEXT, "
                        + "humidity" + " TEXT, "
                        + "windspeed" + " TEXT, "
                        + "winddirection" + " TEXT, "
                        + "speedunits" + " TEXT, "
                        + "weathericon" + " TEXT, "
                        + "url" + " TEXT, "
                        + "lastupdate" + " TEXT" + ");";

                String DB_CREATE2 = "CREATE TABLE cityfind ("
                        + "_id INTEGER PRIMARY KEY,"
                        + "city" + " TEXT, "
                        + "country" + " TEXT, "
                        + "adminArea" + " TEXT, "
                        + "location" + " TEXT"
                        + ");";

                db.execSQL(DB_CREATE);
                db.execSQL(DB_CREATE2);
            } catch (SQLException e) {
                Log.i("[WeatherServiceProvider]", e.toString());
            }

            String DB_INSERT = "INSERT INTO weather ("
                    + "cityname" + ", "
                    + "weathertext" + ", "
                    + "tempunits" + ", "
                    + "temperature" + ", "
                    + "realfeel" + ", "
                    + "humidity" + ", "
                    + "windspeed" + ", "
                    + "winddirection" + ", "
                    + "speedunits" + ", "
                    + "weathericon" + ", "
                    + "url" + ", "
                    + "lastupdate"
                    + ") VALUES ";
            // The quoted 'null' values are the text "null", not SQL NULL, so readers see a string
            // rather than a null column.
            db.execSQL(DB_INSERT + "('null', 'null', 'null', '0', '0', 'null', '0', 'null', 'null', '0', 'null', '2010/1/1 AM 0:0:0')");

            String DB_INSERT2 = "INSERT INTO cityfind ("
                    + "city" + ", "
                    + "country" + ", "
                    + "adminArea" + ", "
                    + "location"
                    + ") VALUES ";
            db.execSQL(DB_INSERT2 + "('null', 'null', 'null', 'null');");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            Log.i("[WeatherServiceProvider]",
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");
            // Dropping before onCreate discards every stored reading and search result on a
            // version change.
            db.execSQL("DROP TABLE IF EXISTS weather");
            db.execSQL("DROP TABLE IF EXISTS cityfind");
            onCreate(db);
        }
    }

    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        // Opening the database here runs DatabaseHelper.onCreate at provider start rather than on
        // the first request.
        mOpenHelper.getWritableDatabase();

        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.i("[WeatherServiceProvider]", "Weather.delete: Do nothing now.");
        int count = 0;

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (sURLMatcher.match(uri)) {
        case 1:
            break;
        case 2:
            break;
        case 3:
            String[] column = {
                "_id"
            };
            Cursor cursor = db.query("cityfind", column, null, null,
                    null, null, null);

            Integer num = cursor.getCount();
            Log.i("[WeatherServiceProvider]", "Weather.delete: num = " + num);

            // Deletes rows whose _id is at most the row count. With ids 1, 2, 3 the count is 3 and
            // _id < 4 removes all three; with ids 2 and 5 the count is 2 and _id < 3 removes only
            // row 2.
            count = db.delete("cityfind", "_id" + " < " + (num + 1),
                    null);

            // Closed after the delete because only its row count was needed.
            cursor.close();
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI:" + uri);
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (sURLMatcher.match(uri)) {
        case 1:
            return "com.teltario.weather.provider/weather";
        case 2:
            return "com.teltario.weather.provider/weather/1";

        case 3:
            return "com.teltario.weather.provider/cityfind";
        default:
            throw new IllegalArgumentException("Unknown URL");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.i("[WeatherServiceProvider]", "Weather.insert: Do nothing now.");

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (sURLMatcher.match(uri)) {
        case 1:
            break;
        case 2:
            break;
        case 3:
            // The new row id returned by SQLiteDatabase.insert is dropped.
            db.insert("cityfind", null, values);
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI:" + uri);
        }

        // Returns null for every matched URI, so callers get no URI for an inserted row.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sURLMatcher.match(uri)) {
        case 1:
            qb.setTables("weather");
            break;

        case 2:
            qb.setTables("weather");

            qb.appendWhere("_id" + "=");
            // Appends the raw second path segment, which is always "1" for this match, giving
            // _id=1; SQLiteQueryBuilder ANDs this with any caller selection.
            qb.appendWhere(uri.getPathSegments().get(1));
            break;

        case 3:
            qb.setTables("cityfind");
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // No grouping or having clause; projection, selection and sort order pass straight
        // through, so a null projection returns every column.
        Cursor cursor =
                qb.query(db, projection, selection, selectionArgs,
                        null, null, sortOrder);

        if (cursor == null) {
            Log.i("[WeatherServiceProvider]", "Weather.query: failed");
        } else {
            // Registers the cursor for change notifications on this uri; update sends one.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        Log.i("[WeatherServiceProvider]", "Weather.update: Do nothing now.");
        int count = 0;

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (sURLMatcher.match(uri)) {
        case 1:
            break;
        case 2:
            // Filters by the caller's selection and args rather than by the id in the URI; with a
            // null selection every weather row is updated.
            count = db.update("weather", values, selection, selectionArgs);
            // Sends the change notification that cursors registered in query listen for, so they
            // can re-query and show the new values.
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        case 3:
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI:" + uri);
        }

        return count;
    }
}
