/*
 * Opens the local img.db database at schema version 3. It holds an img table for image records and
 * a weex_page table for cached pages. getInstance lazily creates one shared helper from the
 * application context. onUpgrade brings older databases up to the current schema.
 */
package com.syneRio.core.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syneRio.core.PageActivity;
import com.syneRio.core.base.WeexApplication;

public class SQLiteHelper extends SQLiteOpenHelper {
    /**
     * Every column except _id is declared without a type, so SQLite stores values as given without
     * type conversion.
     */
    private final String createImgTable = "CREATE TABLE img (_id INTEGER PRIMARY KEY AUTOINCREMENT,bytes,base64,localPath,time,lng,lan,uid,meetId,address,serviceId,state,content,ossPath,exif)";
    private static final String dbname = "img.db";//数据库名
    private static final int version = 3;
    private static SQLiteHelper dbHelper = null;
    private final String createWeexTable = "CREATE TABLE weex_page (url,bytes,loadtime,md5)";
    private final String addColumnLocalPath = "ALTER TABLE img ADD COLUMN localPath Text";

    public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                        int version)
    {
        super(context, name, factory, version);
    }
    public SQLiteHelper(Context context)
    {
        super(context, dbname, null, version);
    }

    public static SQLiteHelper getInstance(){
        if(dbHelper == null)
        {
            if(WeexApplication.context != null){
                dbHelper = new SQLiteHelper(WeexApplication.context);
            }else {
                // This fallback requires a live PageActivity instance whenever
                // WeexApplication.context is null.
                dbHelper = new SQLiteHelper(PageActivity.wxPageActivityInstance.getApplicationContext()); //不要使用ctivity的当前上下文context,否则会内存泄露
            }
        }
        return dbHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createImgTable);
        db.execSQL(createWeexTable);

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are not exclusive. A version-1 database gets both the weex_page table and the
        // localPath column, while a version-2 database gets only the column.
        if (oldVersion == 1) {
            db.execSQL(createWeexTable);
        }
        if (oldVersion < 3) {
            db.execSQL(addColumnLocalPath);
        }
    }

}
