package com.accenture.vrmobile;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.accenture.vrmobile.auth.Authenticator;
import com.accenture.vrmobile.util.AutoResizeTextView;
import com.accenture.vrmobile.util.LayoutUtils;
import com.accenture.vrmobile.util.VRMobileUtils;
import com.crashlytics.android.Crashlytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Shows the user's name, username and customer number, plus a CODE_128 barcode of the session id.
 * In landscape it hides the action bar, sets full brightness and locks the drawer.
 */
public class VeturiCardActivity extends BaseActivity {
	
	/** The <code>CustomerNumber</code> field */
	private AutoResizeTextView customerNumberField;
	/** The <code>Name</code> field */
	private AutoResizeTextView nameField;
	/** the uesrname field */
	private AutoResizeTextView usernameField;
	/** the titles of the fields. On narrow displays they are smaller */
	private TextView customerNumberTitle, nameTitle, usernameTitle;

	@Override
	protected int getActivityId() {
		return 1008;
	}

	/**
	 * Create the main view.
	 */
	@Override
	protected void initContent() {
		// Replace the default drawer main content element with an element specific to this activity.
		setContentView(R.layout.activity_veturi_card);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		Crashlytics.log(Log.ERROR, "VeturiCardActivity", "VeturiCardActivity onResume() called");

		// Check orientation and in landscape lock the drawer closed (1), else unlock it (0).
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			drawerLayout.setDrawerLockMode(1);
			Crashlytics.log(Log.ERROR, "TAG", "VeturiCard rotated Landscape");
		}
		else {
			drawerLayout.setDrawerLockMode(0);
			Crashlytics.log(Log.ERROR, "TAG", "VeturiCard rotated Portrait");
		}
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Crashlytics.setString("userId from VeturiCard", session.getAccount().getSessionId());
		Crashlytics.setString("auth from VeturiCard", session.getAccount().getUserName());
		Crashlytics.setString("storedUsername from VeturiCard", AppManager.getInstance().getSubscriberInfo().getLastUsername());

		// Check orientation and in landscape hide the actionbar and set full brightness.  
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getSupportActionBar().hide();
            VRMobileUtils.setFullBrightness(getWindow());

            Crashlytics.log(Log.ERROR, "TAG", "VeturiCard rotated Landscape");
		}
		else {
			getSupportActionBar().show();

			Crashlytics.log(Log.ERROR, "TAG", "VeturiCard rotated Portrait");
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width is in pixels; at 480 or less the titles drop to text size 13.
		int width = dm.widthPixels;

		// Get a reference to the user data fields in the layout
		customerNumberTitle = (TextView) findViewById(R.id.customernumber_title);
		customerNumberField = (AutoResizeTextView) findViewById(R.id.customernumber_field);
		nameField = (AutoResizeTextView) findViewById(R.id.name_field);
		usernameField = (AutoResizeTextView) findViewById(R.id.username_field);

		// Set smaller title text sizes on narrow displays
		if(width <= 480) {
			customerNumberTitle.setTextSize(13);
			// nameTitle and usernameTitle are looked up only on narrow displays and stay null
			// otherwise.
			nameTitle = (TextView) findViewById(R.id.name_title);
			nameTitle.setTextSize(13);
			usernameTitle = (TextView) findViewById(R.id.username_title);
			usernameTitle.setTextSize(13);
		}
		
		customerNumberField.setMinTextSize( getResources().getDimension(R.dimen.veturi_card_text_field_min) );
		LayoutUtils.applyStyle(this, customerNumberField);
		nameField.setMaxLines(1);
		LayoutUtils.applyStyle(this, nameField);

		// Only show the userId, auth, customerNumber and the barcode image when stored username is set 
		String mUsername = AppManager.getInstance().getSubscriberInfo().getLastUsername();
		// Without a stored username the fields keep their layout text and no barcode is drawn.
		if(mUsername != null && mUsername.length() > 0) {
			// Set the text for the user data fields
			if(null != usernameField)
			{
				LayoutUtils.applyStyle(this, usernameField);
				usernameField.setMinTextSize( getResources().getDimension(R.dimen.veturi_card_text_field_min) );
				usernameField.setText(mUsername);
				Crashlytics.setString("mUsername (set) from VeturiCard", usernameField.getText().toString());
				usernameField.setMaxLines(1);
			}
			else {
				Crashlytics.log(Log.ERROR, "VeturiCardActivity", "mUsername = null");	
			}
			
			Authenticator account = session.getAccount();
			String mName = account.getUserName();
			nameField.setMinTextSize( getResources().getDimension(R.dimen.veturi_card_text_field_min) );
			nameField.setText(mName);
			Crashlytics.setString("mName (set) from VeturiCard", nameField.getText().toString());
			// The customer number shown is the session id, which is also the barcode content.
			String mCustomerNumber = session.getAccount().getSessionId();
			if(null != mCustomerNumber)
			{
				customerNumberField.setText(mCustomerNumber);
				Crashlytics.setString("mCustomerNumber (set) from VeturiCard", customerNumberField.getText().toString());
			}

			// Get a reference to the image view in the content layout
			ImageView barCodeView = (ImageView) findViewById(R.id.barcodeimage);
			// Create the bar code image
			try {
				// Requested at 480x80. A null session id gives a null bitmap, and a
				// WriterException is only printed, leaving the image unset.
				Bitmap bm = createBarcode(session.getAccount().getSessionId(), BarcodeFormat.CODE_128, 480, 80);
				barCodeView.setImageBitmap(bm);
			} catch (WriterException e) {
				e.printStackTrace();
			}

		}
		
	}

		
	/**
	 * Creates a Bitmap representation of a (1D) Barcode according to the 
	 * contents, format, width, height. If the contents are null or the input
	 * string is not appropiate for the given format, null is returned.
     * 
     * @param contents (The contents of the barcode)
     * @param format (type of barcode)
     * @param img_width
     * @param img_height
     * @return Bitmap
     */
	Bitmap createBarcode(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {

        if (contents == null) {
        	
            return null;
        }
        
        // The character-set hint is set only when detectEncoding finds a character above 255;
        // otherwise hints stays null.
        String encoding = detectEncoding(contents);
        
        Map<EncodeHintType, Object> hints = null;
        
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        
        // Get a Barcode Writer
        MultiFormatWriter writer = new MultiFormatWriter();
        
    	BitMatrix result;

    	// Content the format cannot encode throws IllegalArgumentException and yields null, the
    	// same as null contents.
    	try {
    		    		
            // Create BitMatrix defining which pixels should show black and which pixels should show white
            result = writer.encode(contents, format, img_width, img_height, hints);
            
        } catch (IllegalArgumentException iae) {
        	// Unsupported format
            return null;
        }
        
        // Create an Array of Integer values big enough to represent the whole barcode block
        int width = result.getWidth();
        // The bitmap is sized from the matrix, not from the requested width and height.
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        
        // All bits are either set or not set. 
        // Set pixel colour according to the information from the BitMatrix.
        for (int y = 0; y < height; y++) {
            // Pixels are row-major: (x, y) sits at y * width + x, so at width 480 the pixel (3, 2)
            // is at 963.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set bits become opaque black, the rest opaque white.
                pixels[offset + x] = result.get(x, y) ?
                		Color.BLACK : Color.WHITE ;
            }
        }
        
        // Create Bitmap using size of Barcode 
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals width, so rows carry no padding.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        
        return bitmap;   

	}
    /**
     * Returns UTF-8 if the contents hold a character above 0xFF. If no
     * special encoding is to be set, null will be returned.
     */ 
    private static String detectEncoding(CharSequence contents) {
        
        boolean needsUtf8 = false;
        
        int contentLength = contents.length();
        
        for (int i = 0; i < contentLength; i++) {
        	
            // Characters up to 255 fit a single-byte charset, so only higher ones force UTF-8. For
            // example, 'ä' (228) does not.
            if (contents.charAt(i) > 255) {
            	
                needsUtf8 = true;
                break;
            }
        }
        return needsUtf8 ? "UTF-8" : null;
        
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Return false so that no actionbar options menu appears.
		return false;
	}
}
