/*
 * Keeps disruption messages in a local database and in an in-memory list sorted by priority, and
 * refreshes both from the server every five minutes. start() creates the data source, loads the
 * stored list and triggers the first fetch. Each retriever callback, success or failure, posts
 * another fetch five minutes later through the Handler made in start(). A parsed reply is saved
 * message by message, stored messages absent from it are deleted, and the cache is reloaded and
 * re-sorted before the listener is told. markAsRead changes a cached message and persists it.
 */
package com.accenture.vrmobile.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.accenture.vrmobile.database.DisruptionMessageDataSource;
import com.accenture.vrmobile.model.DisruptionMessage;
import com.accenture.vrmobile.util.Logger;

@SuppressLint("DefaultLocale")
public final class DisruptionMessageStore implements DisruptionMessageRetriever.Listener {
	
	
	/**
	 * Opened and closed around each operation, never held open between calls.
	 */
	DisruptionMessageDataSource database;

	
	/**
	 * Callback interface to listen for message updates.
	 */
	public interface Listener {
		
		void onMessages(List<DisruptionMessage> messages) ;
		
	}
	
	private Listener listener ;
	private Handler handler ;
	
	/**
	 * Message list cache
	 */
	private List<DisruptionMessage> messages = null ;
	private boolean started = false;
	private Context context = null;
	private DisruptionMessageRetriever retriever ;	

	/**
	 * Leaves handler, database and retriever null, so start(Context) must run before markAsRead or
	 * any retriever callback.
	 */
	public DisruptionMessageStore() {
	}
	
	public DisruptionMessageStore(Context context) {
		start(context);
	}
	
	/**
	 * Set listener
	 */
	public void setListener(Listener listener) {
		
		this.listener = listener ;
		
	}
	
	public synchronized void start(Context context) {

		// Created here, so rescheduled fetches run on the thread that called start().
		this.handler = new Handler();
		this.started = true;
		this.context = context;
		this.database = new DisruptionMessageDataSource(this.context);
		sortMessages();
		retriever = new DisruptionMessageRetriever() ;
		retriever.setListener(this) ;
		retriever.fetch();	

	}

	public synchronized boolean isStarted() {
		return this.started;
	}

	/**
	 * Get messages
	 */
	public List<DisruptionMessage> getMessages() {
		// Returns the cache itself, not a copy, so callers see in-place changes such as those made
		// by markAsRead.
		if (messages!=null) {
			return messages ;
		}
		return null ;
		
	}
	
	public void markAsRead(String messageId) {
		boolean changed = false ;
		for (DisruptionMessage m : this.messages) {
			// compareTo returning 0 is an exact string match. Only the first matching message is
			// updated and saved.
			if (m.getMsgId().compareTo(messageId) == 0) {
				m.setRead(true);
				saveMessage(m, true);
				changed = true;
				break;
			}
		}
		if (changed && this.listener != null) {
			// The listener receives the same cached list object, not a new one.
			listener.onMessages(this.messages);
		}
	}
	
	private synchronized List<DisruptionMessage> parseMessages(String jsonData) {
		List<DisruptionMessage> list = new ArrayList<DisruptionMessage>() ;
		
		try {
			
			JSONObject root = new JSONObject(jsonData);
			String type = root.getString("type") ;
			// Any other type yields null, which onMessagesReceived treats like a failed parse.
			if (type.equals("DisruptionMessagesMock") || type.equals("DisruptionMessages")) {
				JSONObject dto = root.getJSONObject("data") ;
				JSONArray arr = dto.getJSONArray("messages") ;
				for (int idx = 0; idx < arr.length() ; idx++) {
					JSONObject message = arr.getJSONObject(idx) ;
					// Every field is required. One missing field throws JSONException and drops
					// the whole list, not only that message.
					int priority = message.getInt("priority") ;
					String msgType = message.getString("type") ;
					String title = message.getString("title") ;
					String text = message.getString("text") ;
					String linkText = message.getString("linkText") ;
					String linkUrl = message.getString("linkUrl") ;
					String timestamp = message.getString("date") ;
					String presentation = message.getString("presentation") ;
					String messageId = message.getString("msgId") ;
					DisruptionMessage m = new DisruptionMessage(
							messageId, 
							priority, 
							msgType, 
							title, 
							text, 
							linkText, 
							linkUrl, 
							timestamp, 
							presentation, false) ;
					list.add(m) ;
				}
			} else {
				return null;
			}
		} catch (JSONException e) {
			
			Logger.error("DisruptionMessageStore", "disruption message list parsing failed", e) ;
			return null ;
		}

		
		Logger.debug("DisruptionMessageStore","loaded " + list.size() + "disruption messages") ;
		
		return list ;
	}
	
	private synchronized void saveMessage(DisruptionMessage message, boolean read) {
			database.open();
			database.save(message, read);
			database.close();	

	}

	/**
	 * Loads the stored messages and sorts them by priority.
	 */
	private void sortMessages() {
		database.open();
		this.messages = database.getAll();
		database.close();
		// Sorts by ascending priority. For priorities 3 and 1, compare returns 3 - 1 = 2, so the
		// priority-1 message sorts first.
		Collections.sort(this.messages, new Comparator<DisruptionMessage>() {
			
			@Override
			public int compare(DisruptionMessage object1, DisruptionMessage object2) {
				return compareByPriority(object1, object2) ;
			}
			
			public int compareByPriority(DisruptionMessage object1, DisruptionMessage object2) {
				return object1.getPriority() - object2.getPriority() ;
			}
		});
	}

	/**
	 * Removes stored messages whose ids are not in the given comma separated list.
	 */
	private void deleteMessagesExcept(String messageIds) {
		database.open();
		// messageIds is the comma-joined list built in onMessagesReceived, for example "a,b,c".
		database.deleteExcept(messageIds);
		database.close();
	}
	@Override
	public void onMessagesReceived(String responseData) {
		// Called from the retriever's doInBackground, so the listener below is called from that
		// task's thread.
		List<DisruptionMessage> list = parseMessages(responseData) ;
		StringBuilder sb = new StringBuilder() ;
		if (list != null) {
			for (DisruptionMessage m : list) {
				saveMessage(m, false);
				if (sb.length() != 0) {
					sb.append(",");
				}
				sb.append(m.getMsgId());
			}
			// Runs after all saves with the ids just received. An empty reply passes an empty
			// string.
			deleteMessagesExcept(sb.toString());
			// The cache is rebuilt from the database, not from the parsed list.
			sortMessages();
			if (listener != null) {
				listener.onMessages(this.messages);
			}
		}
		// reschedule message loading
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Retries
				retriever.fetch();						
			}
			
		}, 5*60*1000)  ;			

	}

	@Override
	public void onError(Exception e) {
		// reschedule message loading
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Retries
				retriever.fetch();						
			}
			
		}, 5*60*1000)  ;			

		
	}	

}
