/*
 * Exposes one method to page scripts under the name Android and hands each call to the listener on
 * the UI thread. The bridge is added in the constructor, so it is there for every page the view
 * loads. A call made before setListener, or while no listener is set, is dropped.
 */
package com.accenture.vrmobile.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * WebView whose pages can ask the app for a ticket search: a page calls
 * Android.openSearchTickets("from=HKI&to=TPE&...") and the listener gets the term on the UI thread.
 */
public class CustomWebView extends WebView {

	public interface Listener {
		void openSearchTickets(String term);
	}

	private Listener listener = null;

	@SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void openSearchTickets(final String term) {
				// Page scripts call in on a background thread.
				post(new Runnable() {
					@Override
					public void run() {
						// The listener is read when the Runnable runs, not when the page made the
						// call.
						if (listener != null) {
							listener.openSearchTickets(term);
						}
					}
				});
			}
		}, "Android");
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
