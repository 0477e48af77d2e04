/*
 * Keeps an int setting that the user picks with a slider. The range comes from the android:min and
 * android:max attributes, and the slider works in offsets from Min. A value is stored only when
 * the dialog is confirmed and the change listener accepts it.
 */
package jp.galrimex.lwlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * An int setting picked with a slider in a dialog, from android:min to android:max.
 */
public class SeekBarPreference extends DialogPreference {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final int Min, Max;
	private int Value;
	private SeekBar Bar;

	public SeekBarPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		// Defaults are 0 and 100 when the attributes are absent.
		Min = attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
		Max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
	}

	@Override
	protected View onCreateDialogView(){
		Bar = new SeekBar(getContext());
		// The slider runs from 0 to Max - Min: with min 10 and max 50 the bar spans 0 to 40, and a
		// stored 25 shows as 15.
		Bar.setMax(Max - Min);
		Bar.setProgress(Value - Min);
		return Bar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult){
		// Read even on cancel, but only a positive result stores it.
		int value = Bar.getProgress() + Min;
		if( positiveResult && callChangeListener(value) ){
			Value = value;
			persistInt(value);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index){
		return a.getInt(index, Min);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue){
		// With nothing persisted, getPersistedInt falls back to Min; otherwise the XML default is
		// stored at once.
		Value = restorePersistedValue ? getPersistedInt(Min) : (Integer)defaultValue;
		if( !restorePersistedValue ) persistInt(Value);
	}
}
