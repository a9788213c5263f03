package ag.simplicity.lisa.util;

import ag.simplicity.lisa.R;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up the version of the app published in the Play Store (execute with the package name) and,
 * if it is newer than this app's version, offers the update in a dialog that opens the store page.
 */
public class UpdateChecker extends AsyncTask<String, Void, String> {

	private final static String TAG = UpdateChecker.class.getName();

	private final static String STORE_URL = "https://play.google.com/store/apps/details?id=";

	/**
	 * The store page carries the version as itemprop="softwareVersion"> 4.1.6 <
	 */
	private final static Pattern VERSION_PATTERN = Pattern.compile("itemprop=\"softwareVersion\">\\s*([^<]*?)\\s*<");

	/**
	 * Weak so the look-up does not keep a closed activity alive.
	 */
	private final WeakReference<Activity> activityReference;
	private String packageName;

	public UpdateChecker(Activity activity) {
		this.activityReference = new WeakReference<>(activity);
	}

	/**
	 * @return the published version, or null if it could not be read
	 */
	@Override
	protected String doInBackground(String... packageNames) {
		packageName = packageNames[0];
		HttpURLConnection conn = null;
		try {
			URL url = new URL(STORE_URL + packageName + "&hl=en");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "Store page answered " + conn.getResponseCode());
				return null;
			}
			StringBuilder page = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					page.append(line).append('\n');
				}
			}
			Matcher matcher = VERSION_PATTERN.matcher(page);
			return matcher.find() ? matcher.group(1) : null;
		} catch (Exception e) {
			Log.w(TAG, "Published version could not be read.", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String publishedVersion) {
		final Activity activity = activityReference.get();
		if (publishedVersion == null || activity == null || activity.isFinishing() || activity.isDestroyed()) {
			return;
		}
		if (!isNewer(publishedVersion, InfoHelper.retrieveAppVersion())) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.update_available_title)
				.setMessage(activity.getString(R.string.update_available_message, publishedVersion))
				.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + packageName)));
					}
				})
				.setNegativeButton(R.string.update_later, null);
		builder.create().show();
	}

	/**
	 * Compares dotted version numbers part by part, e.g. "4.1.10" is newer than "4.1.5". A version
	 * that is not made of numbers (like "Varies with device") is never newer.
	 */
	private static boolean isNewer(String published, String current) {
		String[] publishedParts = published.split("\\.");
		String[] currentParts = current.split("\\.");
		try {
			for (int i = 0; i < Math.max(publishedParts.length, currentParts.length); i++) {
				int p = i < publishedParts.length ? Integer.parseInt(publishedParts[i].trim()) : 0;
				int c = i < currentParts.length ? Integer.parseInt(currentParts[i].trim()) : 0;
				if (p != c) {
					return p > c;
				}
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return false;
	}
}
