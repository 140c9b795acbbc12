/*
 * Opens the app's single SQLite file at schema version 1. On first open it creates both the
 * previous-searches and disruption-message tables, and on a version change it hands each table its
 * own upgrade step.
 */
package com.accenture.vrmobile.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.accenture.vrmobile.util.Logger;

public class DatabaseHelper extends SQLiteOpenHelper{

    private static final String DATABASE_NAME = "vrmobile.db";
    /**
     * Raising this number makes the platform call onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 1;


    public DatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        Logger.debug("DBHelper", "onCreate");
        PreviousSearchesTable.create(db);
        DisruptionMessageTable.create(db);
    }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        Logger.debug("DBHelper", "onUpgrade " + oldVersion + " => " + newVersion);
        PreviousSearchesTable.upgrade(db, oldVersion, newVersion);
        DisruptionMessageTable.upgrade(db, oldVersion, newVersion);
   }
}
