/*
 * Static helpers for the app: a lazily cached version lookup, text file reading and writing under
 * the app's internal "tickets" directory, HTTP status to message mapping, an error dialog, an HTTP
 * client factory, station list JSON parsing, and small view and window tweaks. The only shared
 * state is the cached version string, which getAppVersion fills once and then reuses. writeFile
 * depends on getTicketPath, which creates the tickets directory, so its temporary file has a place
 * to go.
 */
package com.accenture.vrmobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.accenture.vrmobile.R;
import com.accenture.vrmobile.AppManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VRMobileUtils {

	/**
	 * Filled on the first getAppVersion call and returned unchanged from then on.
	 */
	private static String cachedVersionName;
	private static String reservedText;
	
	public static String getAppVersion()
	{
		if(cachedVersionName == null){
			try {
				// The package name is fixed here, so if the lookup throws NameNotFoundException,
				// "unknown" is cached and the lookup is never tried again.
				cachedVersionName = AppManager.getInstance().getApplication().getPackageManager().getPackageInfo("com.accenture.vrmobile", PackageManager.GET_META_DATA).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				cachedVersionName = "unknown";
			}
		}
		return cachedVersionName;
	}
	
	/**
	 * creates tickets directory if necessary
	 * @param filename filename inside tickets directory
	 * @return absolute path
	 */
	public static String getTicketPath(String filename)
	{
		File persistDir=new File(AppManager.getInstance().getApplication().getFilesDir(), "tickets");
		if (!persistDir.exists()) { 
			persistDir.mkdirs();
		}
		// A null filename returns the directory itself, e.g. ".../files/tickets", rather than a
		// file inside it.
		if(filename==null){
			return persistDir.getAbsolutePath();
		}
		return new File(persistDir,filename).getAbsolutePath();
	}

	/**
	 * reads file into a string, returns null if reading fails
	 */
	public static String readFile(String fname) {
		String str = null;
		BufferedReader reader = null;
		try {
			File file = new File(fname);
			FileInputStream fileInputStream = new FileInputStream(file);
			InputStreamReader inputStreamReader = new InputStreamReader(
					fileInputStream);
			reader = new BufferedReader(inputStreamReader);
			StringBuilder sb = new StringBuilder();
			String line = null;
			// readLine drops line terminators and each line gets "\n" appended, so a file holding
			// "a\r\nb" comes back as "a\nb\n"; an empty file gives "". Bytes are decoded with the
			// platform default charset.
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			str = sb.toString();
		} catch (Exception e) {
			// Any failure, such as a missing file, is logged, and the method returns null instead
			// of throwing.
			Logger.error("VRMobile_Utils", "failed to read file " + fname, e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
		return str;
	}

	/**
	 * writes file via a temporary file in the tickets directory
	 */
	public static void writeFile(String fname, String data) {
		try {
			// Data goes to tickets/tmp.dat first, and the target is deleted only after that write
			// has closed, so an exception while writing leaves the old target file untouched.
			File fileTmp = new File(VRMobileUtils.getTicketPath("tmp.dat"));
			if (fileTmp.exists()) {
				fileTmp.delete();
			}
			FileWriter fileWriter = new FileWriter(fileTmp);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			// A null data argument throws here; the exception is caught below and only logged.
			bufferedWriter.write(data, 0, data.length());
			bufferedWriter.flush();
			bufferedWriter.close();
			File file = new File(fname);
			if (file.exists()) {
				file.delete();
			}
			fileTmp.renameTo(file);
		} catch (Exception e) {
			Logger.error("VRMobile_Utils", "failed to write file " + fname, e);
		}
	}

	public static String getErrorMessage(Context context, int status) {
		int textId = 0;
		
		// 404 maps to the login popup error text, 500 to the internal server error text, and every
		// other status to the general server error text.
		if (status == 404) {
            textId = R.string.loginpopup_errortext;
       } else if (status == 500) {
    	   textId = R.string.http_internal_server_error;   
       } else {
    	   textId = R.string.http_general_server_error;   
       }
		
       String text = "";
       if (textId != 0) {
    	   text = context.getString(textId);
       }
       
       return text;
	}
	
	public static void showErrorDialog (Activity activity, String message, Exception e) {

		Application app = AppManager.getInstance().getApplication();
		PackageManager pm = app.getPackageManager();
		ApplicationInfo ai = null;

		try {
			ai = pm.getApplicationInfo( app.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException ex) {
		}

		// The dialog title is the app's label, or an empty string when the application info can't
		// be read.
		String title = (String) ( ai != null ? pm.getApplicationLabel(ai) : "" );
		
		// The exception text is appended on a new line, using the localized message first, e.g.
		// "Login failed" plus "timeout" gives "Login failed\ntimeout"; it is skipped when both
		// messages are null.
		if (e != null) {
			String exceptionMessage = e.getLocalizedMessage();
			if (exceptionMessage == null) {
				exceptionMessage = e.getMessage();
			}
			
			if (exceptionMessage != null) {
				message += "\n" + exceptionMessage;
			}
			
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		// OK only dismisses the dialog; because it is cancelable, the back key also closes it.
		builder.setPositiveButton(R.string.error_button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public static boolean isHoneycombOrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}

	public static org.apache.http.client.HttpClient createHttpClient()
    {
        org.apache.http.client.HttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager());
        HttpParams params = client.getParams();
        // Timeouts are in milliseconds: 300000 is five minutes to connect and 100000 is 100
        // seconds of socket inactivity.
        HttpConnectionParams.setConnectionTimeout(params, 300000);
        HttpConnectionParams.setSoTimeout(params, 100000);
        params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        return client;
    }
	
	/**
	 * Expects {"data":{"stations":[...]}}. Malformed JSON or a missing key returns null, an empty
	 * array returns an empty String[], and non-string elements are converted by getString.
	 */
	public static String[] parseStations(String response) {
		ArrayList<String> stations = new ArrayList<String>();
		try {
			JSONObject json = new JSONObject(response);
			JSONObject data = json.getJSONObject("data");
			JSONArray jstations = data.getJSONArray("stations");
			for(int jst = 0; jst < jstations.length(); jst++) {
				stations.add(jstations.getString(jst));
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return stations.toArray(new String[stations.size()]);
	}
	
	public static void setBackgroundResourceKeepPadding(View view, int resid) {
		int paddingLeft = view.getPaddingLeft(); 
		int paddingTop = view.getPaddingTop(); 
		int paddingRight = view.getPaddingRight(); 
		int paddingBottom = view.getPaddingBottom(); 
		// Setting a background can replace the view's padding with the drawable's padding, so the
		// saved values are put back afterwards.
		view.setBackgroundResource(resid);
		view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}
	
	public static void setBackgroundColorKeepPadding(View view, int color) {
		int paddingLeft = view.getPaddingLeft(); 
		int paddingTop = view.getPaddingTop(); 
		int paddingRight = view.getPaddingRight(); 
		int paddingBottom = view.getPaddingBottom(); 
		view.setBackgroundColor(color);
		view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}
	
	/**
	 * Increase the brightness of current window to max
	 * @param window window whose brightness is raised
	 */
	public static void setFullBrightness(Window window) {
		WindowManager.LayoutParams layoutParameters = window.getAttributes(); 
		// The override applies only to this window's attributes and does not change the system
		// brightness setting.
		layoutParameters.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL; 
		window.setAttributes(layoutParameters); 
	}
}
