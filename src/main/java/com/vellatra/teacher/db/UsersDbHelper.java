/*
 * Opens the local SQLite database file and, the first time it is created, builds a single user
 * table. It has an integer primary key _id and eight text columns, which UsersLocalDataSource
 * reads and writes by these same names.
 */
package com.vellatra.teacher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UsersDbHelper extends SQLiteOpenHelper {
    private static final String TABLE_NAME = "user";
    private static final String COMMA_SEP = ",";

    private static final String TEXT_TYPE = " TEXT";
    private static final String BOOLEAN_TYPE = " INTEGER";

    /**
     * _id is declared INTEGER PRIMARY KEY, so it is SQLite's rowid alias, and an insert that
     * reuses an _id conflicts with the existing row.
     */
    private static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + TABLE_NAME + " ("
            + "_id" + " INTEGER PRIMARY KEY" + COMMA_SEP
            + "m_id" + TEXT_TYPE + COMMA_SEP
            + "m_name" + TEXT_TYPE + COMMA_SEP
            + "m_gender" + TEXT_TYPE + COMMA_SEP
            + "m_city" + TEXT_TYPE + COMMA_SEP
            + "m_address" + TEXT_TYPE + COMMA_SEP
            + "m_area" + TEXT_TYPE + COMMA_SEP
            + "m_type" + TEXT_TYPE+ COMMA_SEP
            + "m_pic"+ TEXT_TYPE+ " )";

    // The database name
    private static final String DATABASE_NAME = "YaQi_T.db";
    // If you change the database schema, you must increment the database version
    private static final int DATABASE_VERSION = 1;

    /**
     * Package-private, so only classes in this package construct it; each instance opens the same
     * named file at version 1.
     */
    UsersDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet, so schema edits
     * here never reach an existing file.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
