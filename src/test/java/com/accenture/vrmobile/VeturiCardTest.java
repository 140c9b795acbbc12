/*
 * Tests the customer card screen, VeturiCardActivity. After a login, the customer menu opens the
 * card, which shows the account's name, username and customer number and draws that number as a
 * CODE_128 barcode. Without a login the fields stay empty and no image is drawn. In landscape the
 * action bar is hidden and the drawers are closed. Each barcode that createBarcode draws is read
 * back with ZXing's MultiFormatReader, so the checks test the pixels, not the call arguments. This
 * shows which character set the encoder chose.
 */
package com.accenture.vrmobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The customer card and the barcode it draws. */
@RunWith(RobolectricTestRunner.class)
public class VeturiCardTest {

	@Before
	public void setUp() {
		TestSupport.server();
	}

	@Test
	public void customerMenuOpensCardWithNameUsernameAndCustomerNumberBarcode() throws Exception {
		// The login comes first so that AppManager holds the subscriber data the card reads.
		TestSupport.login("matti.virtanen", "juna2024");
		BaseActivity screen = Robolectric.buildActivity(InfoAboutApp.class).setup().get();
		// Opens the right-hand drawer. Its "Customer card" entry may appear only after posted work
		// runs, hence the await.
		screen.rightActionButton.performClick();
		TestSupport.await(() -> withText(screen, "Customer card") != null);
		withText(screen, "Customer card").performClick();

		// The click only queues an intent; open then builds and resumes the card the way the
		// system would.
		VeturiCardActivity card = (VeturiCardActivity) TestSupport.open(TestSupport.nextStarted(2000));
		assertEquals("Matti Virtanen", text(card, R.id.name_field));
		assertEquals("matti.virtanen", text(card, R.id.username_field));
		// The customer number comes from the StandInServer's data for this account, and the
		// barcode must carry exactly the same text.
		assertEquals("100001", text(card, R.id.customernumber_field));
		assertTrue(card.getActionBar().isShowing());
		// The cast assumes the image view holds a BitmapDrawable.
		Bitmap barcode = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.barcodeimage)).getDrawable()).getBitmap();
		Result read = decode(barcode);
		assertEquals(BarcodeFormat.CODE_128, read.getBarcodeFormat());
		assertEquals("100001", read.getText());
	}

	@Test
	public void withoutStoredUsernameFieldsStayEmptyAndNoBarcode() {
		// No login happens in this test, so the AppManager that setUp reset has no username and
		// the card has nothing to fill in.
		Activity card = Robolectric.buildActivity(VeturiCardActivity.class).setup().get();
		assertEquals("", text(card, R.id.name_field));
		assertEquals("", text(card, R.id.username_field));
		assertEquals("", text(card, R.id.customernumber_field));
		assertNull(((ImageView) card.findViewById(R.id.barcodeimage)).getDrawable());
	}

	@Test
	public void turnedToLandscapeHidesActionBarAndLocksOpenDrawerClosed() {
		ActivityController<VeturiCardActivity> controller = Robolectric.buildActivity(VeturiCardActivity.class).setup();
		controller.get().rightActionButton.performClick();
		assertEquals(View.VISIBLE, controller.get().rightDrawerScroll.getVisibility());

		// The qualifier change affects only configurations created afterwards, so the activity is
		// recreated to pick up landscape.
		RuntimeEnvironment.setQualifiers("+land");
		VeturiCardActivity turned = controller.recreate().get();
		assertFalse(turned.getActionBar().isShowing());
		// The right drawer was opened in portrait, and after turning it is GONE, so the open state
		// does not carry over to landscape.
		assertEquals(View.GONE, turned.rightDrawerScroll.getVisibility());
		assertEquals(View.GONE, turned.leftDrawerScroll.getVisibility());
	}

	@Test
	public void barcodeEncodesContentWithSingleByteCharsetUnlessACharAbove255() throws Exception {
		VeturiCardActivity card = Robolectric.buildActivity(VeturiCardActivity.class).setup().get();
		// The card's format takes ASCII only; nothing to encode or content it can't take gives no image.
		assertNull(card.createBarcode(null, BarcodeFormat.CODE_128, 480, 80));
		// The 'ä' in the content is not ASCII, which CODE_128 cannot take, so no bitmap is
		// returned instead of an exception.
		assertNull(card.createBarcode("1000ä1", BarcodeFormat.CODE_128, 480, 80));
		Bitmap code = card.createBarcode("100001", BarcodeFormat.CODE_128, 480, 80);
		// The bitmap has exactly the requested size, 480 by 80, whatever the number of barcode
		// modules.
		assertEquals(480, code.getWidth());
		assertEquals(80, code.getHeight());

		// A format that takes a character set shows the choice: 'ä' (228) stays one byte, '€' forces UTF-8.
		Result latin = decode(card.createBarcode("ä", BarcodeFormat.QR_CODE, 200, 200));
		assertEquals("ä", latin.getText());
		// 'ä' is 228, which is no more than 255, so it is encoded in a single-byte character set
		// and its byte segment is 1 byte long.
		assertEquals(1, byteSegment(latin).length);
		Result utf8 = decode(card.createBarcode("ä€", BarcodeFormat.QR_CODE, 200, 200));
		assertEquals("ä€", utf8.getText());
		// '€' is above 255, so the whole text goes to UTF-8: 2 bytes for 'ä' plus 3 bytes for '€'
		// make the 5 bytes checked here.
		assertEquals(5, byteSegment(utf8).length);
	}

	private static Result decode(Bitmap bitmap) throws Exception {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		// Reads the ARGB pixels row by row (stride w) into one array, the layout that
		// RGBLuminanceSource expects.
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// MultiFormatReader tries every format it knows, so the format a test checks is the one
		// found in the image.
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
	}

	@SuppressWarnings("unchecked")
	private static byte[] byteSegment(Result result) {
		// Takes the first byte segment of the decoded result. Only formats that report byte
		// segments, such as the QR codes here, have this metadata.
		return ((List<byte[]>) result.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS)).get(0);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static View withText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches text that contains the given string, ignoring case, so the
		// first match can be a longer label.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}
}
