/*
 * Checks the two picker activities the settings screen starts for a result. FileManager lists the
 * folders and image files of external storage and returns the absolute path of the tapped file
 * under "Path". ColorPickerDialog reads "SelectedColor", shows it with full alpha, and returns an
 * edited colour only when OK is pressed.
 */
package jp.galrimex.lwlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {

	/**
	 * Clicks the first row equal to name and fails the test if no row matches. Folders are listed
	 * with a trailing slash.
	 */
	static void tap(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).equals(name)) {
				list.performItemClick(null, i, i);
				return;
			}
		fail(name + " not listed");
	}

	@Test
	public void fileManagerOpensFoldersAndReturnsTheTappedImage() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "Pictures");
		folder.mkdirs();
		new File(folder, "notes.txt").createNewFile();
		File photo = new File(folder, "a.JPG");
		photo.createNewFile();
		FileManager manager = Robolectric.buildActivity(FileManager.class).setup().get();
		tap(manager.getListView(), "Pictures/");
		// The text file is filtered out, while the upper-case .JPG extension still counts as an
		// image.
		assertEquals(2, manager.getListView().getCount());   // ".." and the photo, not the text file
		tap(manager.getListView(), "a.JPG");
		assertTrue(manager.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
		assertEquals(photo.getAbsolutePath(), shadowOf(manager).getResultIntent().getStringExtra("Path"));
	}

	@Test
	public void colorPickerShowsTheColourAndReturnsTheChangedOneOnlyOnOk() {
		Intent intent = new Intent().putExtra("SelectedColor", 0x112233);
		ColorPickerDialog picker = Robolectric.buildActivity(ColorPickerDialog.class, intent).setup().get();
		// The 0x112233 passed in is read back with full alpha, as 0xFF112233.
		assertEquals(0xFF112233, picker.GetColor());
		// The edit is followed by Back, so the result must be cancelled even though Bars[2]
		// changed.
		picker.Bars[2].setProgress(0xFF);
		picker.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		picker = Robolectric.buildActivity(ColorPickerDialog.class, intent).setup().get();
		// Setting Bars[0] to 0x80 replaces the 0x11 byte, so 0x112233 becomes 0xFF802233. The
		// fifth child of the bars' parent is clicked as OK.
		picker.Bars[0].setProgress(0x80);
		((ViewGroup) picker.Bars[0].getParent()).getChildAt(4).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(0xFF802233, shadowOf(picker).getResultIntent().getIntExtra("SelectedColor", 0));
	}
}
