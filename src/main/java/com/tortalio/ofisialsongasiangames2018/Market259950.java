/*
 * Opens the store page named by the Market259950_sublink string resource, building the link in the
 * form that matches the store MarketHelper reports.
 */
package com.tortalio.ofisialsongasiangames2018;

import android.content.Context;
import android.widget.Toast;

public class Market259950 {
	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market259950_sublink);
		if (MarketHelper.isAmazonMarket()) {
			String pname = MarketHelper.extractPackageName(sublink);
			// An empty package name means none could be taken from the sublink, so the user sees a
			// short toast instead.
			if (pname.length()>0) {
				MarketHelper.openMarketLink(context,
				             "amzn://apps/"+pname,
				             "http://www.amazon.com/gp/mas/dl/" + pname);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketHelper.isAlternativeMarket()) {
			String result = MarketHelper.resolveMarketLink(context, sublink);
			// A null or empty resolved link ends the call silently, with no toast.
			if (result == null || result.equals("")) {
				return;
			}
			MarketHelper.openMarketLink(context, result, result);
		} else {
			MarketHelper.openMarketLink(context,
			             "market://"+sublink,
			             (sublink.startsWith("details?") ? "http://play.google.com/store/apps/"+sublink :
			                 (sublink.startsWith("developer?") ? "http://play.google.com/store/apps/"+sublink :
			                     (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/"+sublink :
			                         "http://play.google.com/store/" + sublink)))
			);
		}
	}
}
