/*
 * Builds its whole layout in code: a preview strip, three sliders from 0 to 255 seeded from the
 * incoming colour, and an OK button. Every slider change repaints the preview through GetColor,
 * and OK returns that same value.
 */
package jp.galrimex.lwlib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Shows the colour in the int extra "SelectedColor" with a slider for each of red, green and blue;
 * OK returns RESULT_OK with the new colour in "SelectedColor", back returns nothing.
 */
public class ColorPickerDialog extends Activity implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Indexed red, green, blue, matching the channel array in onCreate.
	 */
	SeekBar[] Bars = new SeekBar[3];
	View Preview;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		int color = getIntent().getIntExtra("SelectedColor", Color.WHITE);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		Preview = new View(this);
		layout.addView(Preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
		// Alpha is dropped: 0x80FF0000 sets the sliders to 255, 0, 0, and the colour comes back
		// opaque.
		int[] channel = { Color.red(color), Color.green(color), Color.blue(color) };
		for( int i = 0; i < 3; i++ ){
			Bars[i] = new SeekBar(this);
			Bars[i].setMax(255);
			Bars[i].setProgress(channel[i]);
			Bars[i].setOnSeekBarChangeListener(this);
			layout.addView(Bars[i]);
		}
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				setResult(RESULT_OK, new Intent().putExtra("SelectedColor", GetColor()));
				finish();
			}
		});
		layout.addView(ok);
		setContentView(layout);
		// Painted here once because the listener is attached after setProgress, so no change event
		// has coloured the preview yet.
		Preview.setBackgroundColor(GetColor());
	}

	int GetColor(){
		// Color.rgb sets alpha to 255; setMax keeps each progress within 0 to 255.
		return Color.rgb(Bars[0].getProgress(), Bars[1].getProgress(), Bars[2].getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
		// Any bar's change, by the user or by code, repaints the preview from all three bars.
		Preview.setBackgroundColor(GetColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar){
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar){
	}
}
