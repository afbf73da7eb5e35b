package org.fenrovik.partner.tracker.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small static helpers shared by the whole app.
 */
public class Helper {

	private static final String TAG = "PartnerTracker";

	public static boolean nullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void toast(Context context, int stringId) {
		Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
	}

	public static void logMessage(String message) {
		Log.d(TAG, message);
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Short date, e.g. "17.12.2026".
	 */
	public static String getDateStr(Date date) {
		return new SimpleDateFormat("dd.MM.yyyy").format(date);
	}

	/**
	 * Joins the parts with a single space; null and empty parts are skipped, so no parts give "".
	 */
	public static String joinStrings(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (nullOrEmpty(part))
				continue;
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(part);
		}
		return sb.toString();
	}

	/**
	 * Shows the text, or hides the view (GONE) when there is none.
	 */
	public static void setTextOrHide(TextView view, String text) {
		if (nullOrEmpty(text)) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		}
	}

	public static void makeCall(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		context.startActivity(intent);
	}

	/**
	 * The bitmap scaled to width x height and cut to a circle; outside it stays transparent.
	 */
	public static Bitmap getRoundedShape(Bitmap source, int width, int height) {
		Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);

		Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

		float radius = Math.min(width, height) / 2f;
		canvas.drawCircle(width / 2f, height / 2f, radius, paint);
		return target;
	}

	/**
	 * The centred square crop of the bitmap.
	 */
	public static Bitmap getBitmapSquare(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();
		int size = Math.min(width, height);
		return Bitmap.createBitmap(source, (width - size) / 2, (height - size) / 2, size, size);
	}
}
