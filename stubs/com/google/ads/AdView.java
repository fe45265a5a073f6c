// Stand-in for the ad service's banner view: the ad service can't be had here, so the
// banner is an empty view that the settings layouts inflate and that loads nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This does nothing in this stub. The library's AdView fetches an ad for the request and shows
	 * it in the banner.
	 */
	public void loadAd(AdRequest request) {
	}
}
