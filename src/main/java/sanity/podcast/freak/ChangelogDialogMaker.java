/*
 * Shows a changelog dialog and decides when it should appear. isFirstRun compares the installed
 * version with the last one stored in shared preferences, ignoring the last version part. Whenever
 * the package info can be read, it stores the current version, and it returns true only after an
 * update from a stored earlier version, never on a fresh install. show renders the HTML changelog
 * in an AlertDialog whose rate button logs an analytics event and opens the store page.
 */
package sanity.podcast.freak;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.Spanned;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ChangelogDialogMaker
{
	private static String changelogHtml = "<br><b>Version 2.24</b><br><br>" +
			"Podcast Go comes to your wrist.<br><br>" +
			"\u00b7 Initial support for Wear OS watches<br>" +
			"\u00b7 Fixed tapping the player notification not opening the app<br><br>" +
			"<b>Version 2.23</b><br><br>" +
			"\u00b7 New menu layout<br>" +
			"\u00b7 Chapter detection<br>" +
			"\u00b7 Bug fixes and optimization";
	
	public static boolean isFirstRun(Context context)
	{		
		PackageManager manager = context.getPackageManager();
		
		PackageInfo info;
		
		try
		{
			info = manager.getPackageInfo(context.getPackageName(), 0);
			String versionStripped = stripDots(info.versionName);
			
			SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			
			// "0" means no version has been saved yet, which is the fresh-install case.
			String savedVersion = prefs.getString("VERSION_KEY", "0");
			
			// Example: saved "2.23.1" and installed "2.24.4" give "223" and "224", which differ,
			// so this returns true; saved "2.24.0" gives "224" for both, so patch-only updates
			// show nothing; a fresh install with "0" returns false.
			if(!versionStripped.equals(stripDots(savedVersion)) && !savedVersion.equals("0"))
			{
				// Saving before returning makes the dialog appear only once per version change.
				prefs.edit().putString("VERSION_KEY", info.versionName).apply();
				return true;
			}
			else
			{
				prefs.edit().putString("VERSION_KEY", info.versionName).apply();
			}
		}
		catch (PackageManager.NameNotFoundException p)
		{
			// If the package info cannot be read, nothing is saved and false is returned.
			p.printStackTrace();
		}

		return false;
	}
	
	public static void show(final Context context)
	{
		Spanned text = Html.fromHtml(changelogHtml);
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(text).setTitle("Change log")
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				// The button needs no code, since AlertDialog buttons dismiss the dialog on their
				// own.
				@Override
				public void onClick(DialogInterface di, int p2)
				{
				}
			})
		.setNegativeButton(R.string.rate, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface di, int p2)
				{
					FirebaseAnalytics.getInstance(context).logEvent("rate_from_changelog", null);
					
					CommonOperations.openStore(context);
				}
			});
		
		dialog.create().show();
	}
	
	// Joins all version parts except the last one, e.g. "2.24.4" -> "224"
	private static String stripDots(String str)
	{
		// split takes a regex, so the dot is escaped; a version with no dots, such as "0", yields
		// an empty string.
		String[] split = str.split("\\.");

		StringBuilder sb = new StringBuilder();

		// Stopping at length - 1 drops the last part, which is why patch-level differences are
		// ignored.
		for(int i = 0; i < split.length - 1; i++)
			sb.append(split[i]);

		return sb.toString();
	}
}
