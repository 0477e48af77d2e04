package jp.galrimex.lwlib;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A preference that shows an icon beside its title, set with setIcon.
 */
public class IconPreferenceScreen extends Preference {

	public IconPreferenceScreen(Context context, AttributeSet attrs){
		super(context, attrs);
	}
}
