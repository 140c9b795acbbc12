/*
 * Holds the disruption-message table's schema and the raw SQL that creates it, caps it at its
 * highest-msgId rows and removes rows whose msgId is absent from a list. The data source's
 * positional cursor reads depend on the order of COLUMNS.
 */
package com.accenture.vrmobile.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DisruptionMessageTable{
   public static final String TABLE_NAME = "disruption_messages";
   public static final String KEY_MSGID = "msgId";
   public static final String KEY_PRIORITY = "priority";
   public static final String KEY_TYPE = "type";
   public static final String KEY_TITLE = "title";
   public static final String KEY_TEXT = "text";
   public static final String KEY_LINK_TEXT = "linkText";
   public static final String KEY_LINK_URL = "linkUrl";
   public static final String KEY_DATE = "date";
   public static final String KEY_PRESENTATION = "presentation";
   public static final String KEY_DISMISSED = "dismissed";
   public static final String[] COLUMNS = new String[] {KEY_MSGID, KEY_PRIORITY, KEY_TYPE, KEY_TITLE,
           KEY_TEXT, KEY_LINK_TEXT, KEY_LINK_URL, KEY_DATE, KEY_PRESENTATION, KEY_DISMISSED};

   private static final int MAX_ENTRIES = 10;

   public static void create(SQLiteDatabase db){
      // msgId is the integer primary key, so a second insert with the same msgId conflicts instead
      // of adding a row.
      db.execSQL("create table " + TABLE_NAME + "(" + KEY_MSGID + " integer primary key, " + KEY_PRIORITY + " INTEGER, " + KEY_TYPE +
              " VARCHAR(64), " + KEY_TITLE + " VARCHAR(255)," + KEY_TEXT + " VARCHAR(255), " + KEY_LINK_TEXT +
              " VARCHAR(255), " + KEY_LINK_URL + " VARCHAR(255), " + KEY_DATE + " VARCHAR(32), " + KEY_PRESENTATION +
              " VARCHAR(64), " + KEY_DISMISSED + " BOOLEAN);");
   }

   public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion){
      if(db != null){
         create(db);
      }
   }


   public static void trimOld(SQLiteDatabase db){
      // Keeps the ten rows with the highest msgId; with msgIds 1 to 12 present, rows 1 and 2 are
      // deleted.
      db.execSQL("delete from " + TABLE_NAME + " where " + KEY_MSGID + " not in (SELECT " + KEY_MSGID + " from " + TABLE_NAME +
              " ORDER BY " + KEY_MSGID + " DESC LIMIT " + MAX_ENTRIES +");");
   }

   /**
    * idsList must not be null, since it is split directly.
    */
   public static void deleteNotIn(SQLiteDatabase db, String idsList) {
      List<String> ids = new ArrayList<String>();
      StringBuilder placeholders = new StringBuilder();
      // Builds one bound placeholder per non-blank id: "4, 7,,9" yields ids 4, 7 and 9 and
      // placeholders "?,?,?".
      for(String id : idsList.split(",")){
         String trimmed = id.trim();
         if(trimmed.length() == 0){
            continue;
         }
         if(placeholders.length() > 0){
            placeholders.append(",");
         }
         placeholders.append("?");
         ids.add(trimmed);
      }
      // If no non-blank ids remain, the NOT IN list is empty, which SQLite treats as matching
      // every row, so the whole table is cleared.
      db.execSQL("delete from " + TABLE_NAME + " where " + KEY_MSGID + " not in (" + placeholders + ");", ids.toArray());
   }
}
