/*
 * Keeps the signed-in user in the local user table and exposes it through SqlBrite. One shared
 * instance wraps UsersDbHelper in a BriteDatabase whose query notifications run on the provider's
 * io scheduler. The Flowable reads re-run whenever the table is changed through that
 * BriteDatabase, so a save or delete pushes a new value to open subscribers. saveUser always
 * writes row _id 1, so this path keeps at most one row, which the single-row mapping in the reads
 * relies on.
 */
package com.vellatra.teacher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.espresso.core.internal.deps.guava.base.Optional;

import com.bumptech.glide.util.Preconditions;
import com.squareup.sqlbrite2.BriteDatabase;
import com.squareup.sqlbrite2.SqlBrite;
import com.vellatra.teacher.model.UserData;
import com.vellatra.teacher.utils.schedulers.BaseSchedulerProvider;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.functions.Function;

public class UsersLocalDataSource {
    private static final String TABLE_NAME = "user";

    /**
     * Created on the first getInstance call and cleared by destroyInstance; while set, later
     * getInstance calls ignore their arguments.
     */
    private static UsersLocalDataSource INSTANCE;

    private final BriteDatabase mDatabaseHelper;

    /**
     * Turns the cursor's current row into a UserData; bound to getUser(Cursor) in the constructor.
     */
    private Function<Cursor, UserData> mUserMapperFunction;
    /**
     * Reads the current row by column name without moving the cursor; getColumnIndexOrThrow throws
     * IllegalArgumentException if a column is absent.
     */
    private UserData getUser(Cursor c) {
        String userid = c.getString(c.getColumnIndexOrThrow("m_id"));
        String name = c.getString(c.getColumnIndexOrThrow("m_name"));
        String type = c.getString(c.getColumnIndexOrThrow("m_type"));
        String pic = c.getString(c.getColumnIndexOrThrow("m_pic"));
        String gender = c.getString(c.getColumnIndexOrThrow("m_gender"));
        String city = c.getString(c.getColumnIndexOrThrow("m_city"));
        String address = c.getString(c.getColumnIndexOrThrow("m_address"));
        String area = c.getString(c.getColumnIndexOrThrow("m_area"));
        // The last constructor argument is always empty here, as it is in readLastUser.
        return new UserData(userid, name, gender, city, address, area, type, pic, "");

    }

    // Prevent direct instantiation.
    private UsersLocalDataSource(Context context, BaseSchedulerProvider scheduleProvider) {
        Preconditions.checkNotNull(context, "context cannot be null");
        Preconditions.checkNotNull(scheduleProvider, "scheduleProvider cannot be null");
        UsersDbHelper dbHelper = new UsersDbHelper(context);
        SqlBrite sqlBrite = new SqlBrite.Builder().build();
        // All writes below go through this wrapper so SqlBrite can notify queries on TABLE_NAME.
        mDatabaseHelper = sqlBrite.wrapDatabaseHelper(dbHelper, scheduleProvider.io());

        mUserMapperFunction = this::getUser;

    }


    public static UsersLocalDataSource getInstance(Context context,
                                                   BaseSchedulerProvider scheduleProvider) {
        if (INSTANCE == null) {
            INSTANCE = new UsersLocalDataSource(context, scheduleProvider);
        }
        return INSTANCE;
    }

    public static void destroyInstance() {
        INSTANCE = null;
    }

    /**
     * Runs synchronously on the calling thread; true only when count(*) is above zero, and the
     * cursor is closed on both paths.
     */
    public boolean hasData(){
        Cursor c = mDatabaseHelper.query("select count(*) from "+TABLE_NAME);
        boolean flag = false;
        if(c.moveToFirst()){
            int count = c.getInt(0);
            if (count > 0){
                flag = true;
            }
        }
        c.close();
        return flag;
    }

    public Flowable<Optional<UserData>> getUsers() {
        String sql = String.format("SELECT %s FROM %s", "*", TABLE_NAME);
        // mapToOneOrDefault emits absent for an empty table and fails with IllegalStateException
        // if the query returns more than one row. BUFFER keeps every emission when the subscriber
        // is slow.
        return mDatabaseHelper.createQuery(TABLE_NAME, sql)
                .mapToOneOrDefault(cursor -> Optional.of(mUserMapperFunction.apply(cursor)), Optional.<UserData>absent())
                .toFlowable(BackpressureStrategy.BUFFER);
    }


    /**
     * Bypasses the BriteDatabase with a fresh helper and a blocking raw query, then closes that
     * helper; returns null when the table is empty.
     */
    public UserData getUser(Context context){
        UserData data = null;
        UsersDbHelper dbHelper =  new UsersDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE_NAME ,null);
        data = readLastUser(c);
        dbHelper.close();
        return data;
    }

    /**
     * Each row overwrites the previous values, so the last row read wins; with no rows the loop
     * never runs and null is returned. Closes the cursor.
     */
    private UserData readLastUser(Cursor c){
        String userid = "";
        String name = "";
        String gender = "";
        String city = "";
        String type = "";
        String address = "";
        String area = "";
        String pic = "";
        String ext = "";
        UserData data = null;

        while (c.moveToNext()){
            userid = c.getString(c.getColumnIndexOrThrow("m_id"));
            name = c.getString(c.getColumnIndexOrThrow("m_name"));
            type = c.getString(c.getColumnIndexOrThrow("m_type"));
            pic = c.getString(c.getColumnIndexOrThrow("m_pic"));
            gender = c.getString(c.getColumnIndexOrThrow("m_gender"));
            city = c.getString(c.getColumnIndexOrThrow("m_city"));
            address = c.getString(c.getColumnIndexOrThrow("m_address"));
            area = c.getString(c.getColumnIndexOrThrow("m_area"));
            data = new UserData(userid,name,gender,city,address,area,type,pic,ext);
        }
        c.close();
        return data;
    }

    public Flowable<Optional<UserData>> getUser(String userid) {
        // LIKE with a bound argument and no wildcards matches the whole m_id, case-insensitively
        // for ASCII letters in SQLite.
        String sql = String.format("SELECT %s FROM %s WHERE %s LIKE ?", "*", TABLE_NAME,
                "m_id");
        return mDatabaseHelper.createQuery(TABLE_NAME, sql, userid)
                .mapToOneOrDefault(cursor -> Optional.of(mUserMapperFunction.apply(cursor)), Optional.<UserData>absent())
                .toFlowable(BackpressureStrategy.BUFFER);
    }

    /**
     * Every save uses _id 1 with CONFLICT_REPLACE, so saving user A then user B leaves only B's
     * row, and open queries re-emit B.
     */
    public void saveUser(UserData user) {
        Preconditions.checkNotNull(user);
        ContentValues values = new ContentValues();
        values.put("_id",1);
        values.put("m_id",user.getId());
        values.put("m_name", user.getName());
        values.put("m_city", user.getCity());
        values.put("m_address", user.getAddress());
        values.put("m_area", user.getArea());
        values.put("m_type", user.getType());
        values.put("m_pic", user.getPic());
        values.put("m_gender", user.getGender());
        mDatabaseHelper.insert(TABLE_NAME, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    /**
     * Targets only row _id 1; if that row does not exist the update changes nothing. Unlike
     * saveUser it does not check user for null.
     */
    public void updateUser(UserData user){
        ContentValues values = new ContentValues();
        values.put("_id",1);
        values.put("m_id",user.getId());
        values.put("m_name", user.getName());
        values.put("m_city", user.getCity());
        values.put("m_address", user.getAddress());
        values.put("m_area", user.getArea());
        values.put("m_type", user.getType());
        values.put("m_pic", user.getPic());
        values.put("m_gender", user.getGender());
        String selection = "_id" + " = ?";
        String[] selectionArgs = {String.valueOf(1 )};
        mDatabaseHelper.update(TABLE_NAME, values, selection,
                selectionArgs);
    }

    public void updateUser(String userid){

    }

    public void activateUser(UserData user){
        // Delegates to the id overload using user.getId(), so a null user throws here.
        activateUser(user.getId());
    }

    public void activateUser(String userid){

    }

    public void clearCompletedUsers(){

    }

    public void deleteAllUsers() {
        // A null where clause deletes every row; open reads then re-emit absent.
        mDatabaseHelper.delete(TABLE_NAME, null);
    }

    public void deleteUser(String userid) {
        // Removes rows whose m_id matches userid under the same LIKE rule as getUser(String).
        String selection = "m_id" + " LIKE ?";
        String[] selectionArgs = {userid};
        mDatabaseHelper.delete(TABLE_NAME, selection, selectionArgs);
    }

    public void refreshUsers(){

    }



}
