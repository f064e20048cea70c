/*
 * Turns a sublink from string resources into a store link (an Amazon app-ID link, a resolved
 * alternate-market link, or a Play market URI with web fallback) and passes it to
 * MarketLinkLauncher.openLink.
 */
package com.mellazo.anasid.afasy;

import android.content.Context;
import android.widget.Toast;

public class Market24346 {

	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market24346_sublink);

		if (MarketLinkLauncher.isAmazonStore()) {
			String appId = MarketLinkLauncher.extractAppId(sublink);
			// An empty app ID means none could be extracted, so a toast is shown instead.
			if (appId.length() > 0) {
				MarketLinkLauncher.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLinkLauncher.isAlternateMarket()) {
			String resolvedLink = MarketLinkLauncher.resolveAlternateLink(context, sublink);
			// A null or empty result opens nothing and shows no message.
			if (resolvedLink != null && !resolvedLink.equals("")) {
				MarketLinkLauncher.openLink(context, resolvedLink, resolvedLink);
			}
		} else {
			// Market URI first, with a web store URL as the fallback
			String first  = "market://" + sublink;
			// Only "details?" and "developer?" sublinks get the apps/ segment, so "details?id=x"
			// becomes ".../store/apps/details?id=x".
			String second = (sublink.startsWith("details?") || sublink.startsWith("developer?"))
				? "http://play.google.com/store/apps/" + sublink
				: "http://play.google.com/store/" + sublink;
			MarketLinkLauncher.openLink(context, first, second);
		}
	}

}
