/*
 * Opens the store page named by the Market109582_sublink string resource, building an Amazon,
 * alternate-market or Play Store URI from what StoreLauncher reports and passing it to
 * StoreLauncher.openUri with a fallback.
 */
package com.calmera.mp3.alquran.offline;

import android.content.Context;
import android.widget.Toast;

public class Market109582
 {
    public void runIntent( Context context ) {
	Context appContext = context.getApplicationContext();
	String marketLink = appContext.getResources().getString(R.string.Market109582_sublink);
	if( StoreLauncher.isAmazonMarket() ) {
		String productId = StoreLauncher.extractPackageName( marketLink );
		// When no product id is extracted, a short toast is shown instead.
		if( productId.length() > 0 ) {
			String uri = "amzn://apps/" + productId;
			String fallback = "http://www.amazon.com/gp/mas/dl/" + productId;
			StoreLauncher.openUri( context, uri, fallback );
		} else
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
	} else if( StoreLauncher.isAlternateMarket() ) {
		String jumpUri = StoreLauncher.getAlternateMarketUri( context, marketLink );
		// A null or empty jump URI opens nothing and shows no message.
		if( jumpUri != null && ! jumpUri.equals("") ) {
			StoreLauncher.openUri( context, jumpUri, jumpUri );
		}
	} else {
		String uri = "market://" + marketLink;
		String fallback;
		if( marketLink.startsWith("details?") || marketLink.startsWith("developer?") )
			fallback = "http://play.google.com/store/apps/" + marketLink;
		else if( marketLink.startsWith("dev?") )
			fallback = "https://play.google.com/store/apps/" + marketLink;
		else
			fallback = "http://play.google.com/store/" + marketLink;
		StoreLauncher.openUri( context, uri, fallback );
	}
    }

}
