/*
 * Keeps the family-ticket help texts. It fetches the text resources once on start(), stores a
 * reply that parses as a raw JSON string in private preferences, and rebuilds its in-memory list
 * by parsing that stored string. Data saved by an earlier run is parsed before the first fetch, so
 * getMessages can return texts even if the request fails. Only a failed download is retried, one
 * minute later, and a successful one schedules no further fetch. Parsing also sets the shared
 * static FamilyMessage.header.
 */
package com.accenture.vrmobile.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.accenture.vrmobile.model.FamilyMessage;
import com.accenture.vrmobile.util.Logger;

public class FamilyTicketMessageStore implements FamilyTicketMessageRetriever.Listener {
	
	/**
	 * Callback interface to listen for message updates.
	 */
	public interface Listener {
		
		void onMessagesLoaded(List<FamilyMessage> messages) ;
		
	}
	
	private Listener listener ;
	private Handler handler ;
	
	private FamilyTicketMessageRetriever retriever ;
	private boolean started = false;
	private Context context = null;
	/**
	 * Message list cache.
	 */
	private List<FamilyMessage> messages = null ;
	
	/**
	 * The preferences file and the key inside it are both "familyTicketMsg", and the value is the
	 * whole response body.
	 */
	SharedPreferences preferences = null;
	
	/**
	 * Leaves preferences, handler and retriever null until start(Context) runs.
	 */
	public FamilyTicketMessageStore() {
	}
	
	public FamilyTicketMessageStore(Context context) {
		start(context);
	}
	
	/**
	 * Set listener
	 */
	public void setListener(Listener listener) {
		
		this.listener = listener ;
		
	}

	public synchronized void start(Context context) {

		this.handler = new Handler();
		this.started = true;
		this.context = context;
		preferences = this.context.getSharedPreferences("familyTicketMsg", Context.MODE_PRIVATE);
		// Runs before the fetch, so the cache is filled from the last saved reply even if the
		// request fails.
		loadFromPreferences();
		// Retrieves messages
		retriever = new FamilyTicketMessageRetriever() ;
		retriever.setListener(this) ;
		retriever.fetch();	

	}


	public synchronized boolean isStarted() {
		return started;
	}

	/**
	 * Get messages
	 */
	public List<FamilyMessage> getMessages() {
		if (messages!=null) {
			return messages ;
		}
		return null ;
		
	}
	
	private synchronized List<FamilyMessage> parseMessages(String jsonData) {
		List<FamilyMessage> list = new ArrayList<FamilyMessage>() ;

		try {
			JSONObject root = new JSONObject(jsonData);
			String type = root.getString("type") ;
			// Any other type, or any missing field, makes the method return null.
			if (type.equals("TextResources")) {
				JSONObject dto = root.getJSONObject("data");
				JSONArray arr = dto.getJSONArray("resources");
				for (int idx = 0; idx < arr.length() ; idx++) {
					JSONObject message = arr.getJSONObject(idx) ;
					String key = message.getString("key");
					String text = message.getString("text");
					String lang = message.getString("lang");
					// Only these three keys are kept, and every other resource is skipped without
					// a log entry.
					if (key.equals("familytickethelptextV1")
							|| key.equals("familytickethelptextV2")
							|| key.equals("familytickethelptextheader")) {
						if (key.equals("familytickethelptextheader")) {
							// The header goes into a static field, not the list. It is shared by
							// all FamilyMessage users and is set even when a parse only validates
							// a reply.
							FamilyMessage.header = text;
						} else {
							FamilyMessage m = new FamilyMessage(key, text, lang) ;
							list.add(m);
						}
					}

				}
			} else {
				return null;
			}
		} catch (JSONException e) {
			
			Logger.error("FamilyTicketMessageStore", "family tickets message list parsing failed", e) ;
			return null ;
		}

		
		Logger.debug("FamilyTicketMessageStore","loaded " + list.size() + "family tickets messages") ;
	
		return list ;
	}

	@Override
	public void onMessagesReceived(String responseData) {
		// Only a response that parses replaces the stored copy. The cache is then rebuilt from the
		// stored copy, so memory and preferences hold the same data.
		if (responseData != null && parseMessages(responseData) != null) {
			saveMessages(responseData);
			loadFromPreferences();
			if (listener != null) {
				listener.onMessagesLoaded(this.messages);
			}
		}
		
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
			
		}, 60*1000)  ;

	}
	
	public void saveMessages(String messages) {
		SharedPreferences.Editor editor = this.preferences.edit();
	    editor.putString("familyTicketMsg", messages);
	    // commit() writes synchronously, so the loadFromPreferences that follows reads the new
	    // value.
	    editor.commit();		
	}
	
	private void loadFromPreferences() {
    	// Loads previously stored message data
    	String data = preferences.getString("familyTicketMsg", null) ;
    	if (data != null) {
    		// Stored data that no longer parses sets the cache to null, and absent data leaves it
    		// unchanged.
    		this.messages = parseMessages(data) ;
    	}
	}	
	
	

}
