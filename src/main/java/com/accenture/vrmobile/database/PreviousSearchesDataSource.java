/*
 * Records each search in SQLite and lists the stored searches as model objects. open() must run
 * before insert or getAll, because it sets the database field. Each insert is followed by a trim,
 * so only the most recent few searches are kept.
 */
package com.accenture.vrmobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.accenture.vrmobile.model.PreviousSearch;
import com.accenture.vrmobile.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PreviousSearchesDataSource{

   private SQLiteDatabase database;
   private DatabaseHelper dbHelper;

   public PreviousSearchesDataSource(Context context){
      dbHelper = new DatabaseHelper(context);
   }

   public void open(){
      database = dbHelper.getWritableDatabase();
   }

   public void close(){
      dbHelper.close();
   }

   public void insert(PreviousSearch search){
      ContentValues values = new ContentValues();
      values.put(PreviousSearchesTable.KEY_STATION_FROM, search.getFromCode());
      values.put(PreviousSearchesTable.KEY_STATION_TO, search.getToCode());
      // The departure flag goes into the direction_to column and is read back as an int greater
      // than zero.
      values.put(PreviousSearchesTable.KEY_DIRECTION_TO, search.isDeparture());
      values.put(PreviousSearchesTable.KEY_DATE_TIME, search.getTimeInMillis());
      values.put(PreviousSearchesTable.KEY_PASSENGERS_LIST, search.getGroupsString());
      values.put(PreviousSearchesTable.KEY_CAMPAIGN, search.getCampaignCode());

      long insertId = database.insert(PreviousSearchesTable.TABLE_NAME, null, values);


      Cursor cursor = database.query(PreviousSearchesTable.TABLE_NAME,
              PreviousSearchesTable.COLUMNS, PreviousSearchesTable.KEY_ID + " = " + insertId, null,
              null, null, null);

      cursor.moveToFirst();
      cursor.close();

      // With an autoincrement key the highest ids are the latest inserts, so this keeps the five
      // most recent searches.
      PreviousSearchesTable.trimOld(database);
   }


   /**
    * Column 0, the _id, is skipped; the constructor takes positions 1 to 6 in the order of
    * PreviousSearchesTable.COLUMNS.
    */
   private PreviousSearch fromCursor(Cursor c){
      PreviousSearch search = new PreviousSearch(c.getString(1), c.getString(2), c.getInt(3)>0, c.getLong(4),
              c.getString(5), c.getString(6));
      return search;
   }

   public List<PreviousSearch> getAll(){
      List<PreviousSearch> searches = new ArrayList<PreviousSearch>();

      Cursor cursor = database.query(PreviousSearchesTable.TABLE_NAME, PreviousSearchesTable.COLUMNS, null, null,
              null, null, null);

      Logger.info("PreviousSearchesDataSource", "getting previous searches, count " + cursor.getCount());

      // An empty table yields an empty list; rows come in no fixed order because the query has no
      // ORDER BY.
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
         PreviousSearch search = fromCursor(cursor);
         searches.add(search);
         cursor.moveToNext();
      }
      cursor.close();
      return searches;
   }
}
