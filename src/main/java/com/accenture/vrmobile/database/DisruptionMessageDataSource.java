/*
 * Stores disruption messages in SQLite and reads them back as model objects. A caller opens it,
 * which gets a writable database from its own DatabaseHelper, then calls save, getAll or
 * deleteExcept, then close. The table-level SQL for trimming and bulk deletion lives in
 * DisruptionMessageTable.
 */
package com.accenture.vrmobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.accenture.vrmobile.model.DisruptionMessage;
import com.accenture.vrmobile.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class DisruptionMessageDataSource{

   /**
    * Null until open() is called, so save, getAll and deleteExcept all need open() first.
    */
   private SQLiteDatabase database;
   private DatabaseHelper dbHelper;

   public DisruptionMessageDataSource(Context context){
      dbHelper = new DatabaseHelper(context);
   }

   public void open(){
      database = dbHelper.getWritableDatabase();
   }

   public void close(){
      dbHelper.close();
   }

   /**
    * Inserts the message keyed by msgId. An existing row with the same msgId is left alone unless
    * overwriteExisting is true, in which case it is overwritten with these values. After every save
    * the table is trimmed to its newest entries.
    */
   public void save(DisruptionMessage message, boolean overwriteExisting){
      ContentValues values = new ContentValues();
      values.put("msgId", message.getMsgId());
      values.put("priority", message.getPriority());
      values.put("type", message.getType());
      values.put("title", message.getTitle());
      values.put("text", message.getText());
      values.put("linkText", message.getLinkText());
      values.put("linkUrl", message.getLinkUrl());
      values.put("date", message.getDate());
      values.put("presentation", message.getPresentation());
      values.put("dismissed", message.isRead());

      // Returns -1 when a row with this msgId already exists and the insert is ignored. For
      // example, saving message 42 a second time with overwriteExisting true runs the update,
      // which also replaces the stored dismissed flag with isRead().
      long insertId = database.insertWithOnConflict(DisruptionMessageTable.TABLE_NAME, null, values,
              SQLiteDatabase.CONFLICT_IGNORE);

      if(insertId == -1 && overwriteExisting){
         database.update(DisruptionMessageTable.TABLE_NAME, values, DisruptionMessageTable.KEY_MSGID + "=?", new String[]{String.valueOf(message.getMsgId())});
      }

      Cursor cursor = database.query(DisruptionMessageTable.TABLE_NAME,
              DisruptionMessageTable.COLUMNS, DisruptionMessageTable.KEY_MSGID + " = " + insertId, null,
              null, null, null);

      cursor.moveToFirst();
      cursor.close();

      // Newest here means highest msgId, so at most ten rows remain after this call.
      DisruptionMessageTable.trimOld(database);
   }


   /**
    * Reads by position, so column order must match DisruptionMessageTable.COLUMNS. msgId at 0
    * comes back as a string, and dismissed at 9 becomes true for any positive integer.
    */
   private DisruptionMessage fromCursor(Cursor c){
      DisruptionMessage message = new DisruptionMessage(c.getString(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4),
              c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getInt(9)>0);

      return message;
   }

   public List<DisruptionMessage> getAll(){
      List<DisruptionMessage> messages = new ArrayList<DisruptionMessage>();

      Cursor cursor = database.query(DisruptionMessageTable.TABLE_NAME,
              DisruptionMessageTable.COLUMNS, null, null,
              null, null, null);

      Logger.info("DisruptionMessageDataSource", "getting disruption messages, count " + cursor.getCount());

      // On an empty table moveToFirst fails and isAfterLast is already true, so an empty list is
      // returned. The query has no ORDER BY, so row order is not fixed.
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
         DisruptionMessage message = fromCursor(cursor);
         messages.add(message);
         cursor.moveToNext();
      }
      cursor.close();
      return messages;
   }

   public void deleteExcept(String idsList) {
      DisruptionMessageTable.deleteNotIn(database, idsList);
   }
}
