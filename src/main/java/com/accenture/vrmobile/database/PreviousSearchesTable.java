/*
 * Defines the previous-searches table's columns, the SQL to create it, and the SQL to cut it down
 * to its newest rows.
 */
package com.accenture.vrmobile.database;

import android.database.sqlite.SQLiteDatabase;

public class PreviousSearchesTable{
   public static final String TABLE_NAME = "previous_searches";
   public static final String KEY_ID = "_id";
   public static final String KEY_STATION_FROM = "station_from";
   public static final String KEY_STATION_TO = "station_to";
   public static final String KEY_DIRECTION_TO = "direction_to";
   public static final String KEY_DATE_TIME = "date_time";
   public static final String KEY_PASSENGERS_LIST = "passenger_list";
   public static final String KEY_CAMPAIGN = "campaign_code";

   public static final String[] COLUMNS = new String[] {KEY_ID, KEY_STATION_FROM, KEY_STATION_TO,
           KEY_DIRECTION_TO, KEY_DATE_TIME, KEY_PASSENGERS_LIST, KEY_CAMPAIGN};

   private static final int MAX_ENTRIES = 5;

   public static void create(SQLiteDatabase db){
      // autoincrement keeps ids rising and never reuses those of deleted rows, which is what lets
      // trimOld treat the highest ids as the newest.
      db.execSQL("create table " + TABLE_NAME + "(" + KEY_ID + " integer primary key autoincrement, " +
              KEY_STATION_FROM + " VARCHAR(64), " +
              KEY_STATION_TO + " VARCHAR(64)," +
              KEY_DIRECTION_TO + " BOOLEAN, " +
              KEY_DATE_TIME + " INTEGER, " +
              KEY_PASSENGERS_LIST + " VARCHAR(255), " +
              KEY_CAMPAIGN + " VARCHAR(32));");
   }

   /**
    * When the database is non-null, this runs the same create statement as a fresh install.
    */
   public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion){
      if(db != null){
         create(db);
      }
   }


   public static void trimOld(SQLiteDatabase db){
      // On the sixth insert, with ids 1 to 6 present, only id 1 falls outside the five highest and
      // is deleted.
      db.execSQL("delete from " + TABLE_NAME + " where " + KEY_ID + " not in (SELECT " + KEY_ID + " from " + TABLE_NAME +
              " ORDER BY " + KEY_ID + " DESC LIMIT " + MAX_ENTRIES +");");
   }
}
