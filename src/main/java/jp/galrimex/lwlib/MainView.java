package jp.galrimex.lwlib;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad network, which is not rebuilt here: OpenAd puts a plain placeholder banner
 * into the layout instead of a real ad.
 */
public class MainView {

	public static void OpenAd(Activity activity, LinearLayout layout, String adId, int n){
		TextView banner = new TextView(activity);
		banner.setText("Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setBackgroundColor(Color.rgb(60, 60, 60));
		banner.setTextColor(Color.WHITE);
		banner.setTag(adId);
		layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
	}
}
