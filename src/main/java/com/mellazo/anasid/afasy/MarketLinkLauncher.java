package com.mellazo.anasid.afasy;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links for Market24346. This build targets the default store only: both store
 * tests answer false.
 */
final class MarketLinkLauncher {

	static boolean isAmazonStore() {
		return false;
	}

	static boolean isAlternateMarket() {
		return false;
	}

	// No alternate store is known to this build, so there is no link for it.
	static String resolveAlternateLink(Context context, String sublink) {
		return null;
	}

	// The package name of a "details?id=<package>[&...]" sublink; "" when it has none.
	static String extractAppId(String sublink) {
		// "details?id=a.b&x=1" gives "a.b"; "details?id=a.b" gives "a.b"; null or any other form
		// gives "".
		String prefix = "details?id=";
		if (sublink == null || !sublink.startsWith(prefix)) {
			return "";
		}
		String appId = sublink.substring(prefix.length());
		int end = appId.indexOf('&');
		return end < 0 ? appId : appId.substring(0, end);
	}

	/**
	 * Views the primary link; when no app handles it (no store app installed), views the fallback
	 * (a web link); when neither opens, shows unable_to_open_market_link.
	 */
	static void openLink(Context context, String primary, String fallback) {
		// The fallback is tried only when the primary found no handler; the toast shows only when
		// both fail.
		if (!view(context, primary) && !view(context, fallback)) {
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
	}

	private static boolean view(Context context, String link) {
		// Only ActivityNotFoundException counts as not opened; anything else startActivity throws
		// reaches the caller.
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
