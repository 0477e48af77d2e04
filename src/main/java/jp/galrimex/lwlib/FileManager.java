/*
 * Browses folders starting at the external storage root. Show rebuilds, for one folder, the Files
 * list and the names shown in parallel with it. A tap takes the File at the same position and
 * either opens that folder or returns the image's path.
 */
package jp.galrimex.lwlib;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and image files of the device's storage. A folder opens on a tap; an image
 * file's tap returns RESULT_OK with its absolute path in the extra "Path".
 */
public class FileManager extends ListActivity {

	private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".bmp", ".gif", ".webp" };

	/**
	 * Kept index-aligned with the adapter's names, so a list position maps directly to its File.
	 */
	private final List<File> Files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Show(Environment.getExternalStorageDirectory());
	}

	void Show(File dir){
		Files.clear();
		List<String> names = new ArrayList<String>();
		// Entry 0 is the parent, shown as "..", and is missing only at the filesystem root.
		if( dir.getParentFile() != null ){
			Files.add(dir.getParentFile());
			names.add("..");
		}
		// listFiles returns null for a folder that can't be read, and then only the ".." entry
		// shows.
		File[] list = dir.listFiles();
		if( list != null ){
			// Sorted by File's natural order, so folders and images mix by path instead of folders
			// coming first.
			Arrays.sort(list);
			for( File file : list ){
				if( file.isDirectory() ){
					Files.add(file);
					names.add(file.getName() + "/");
				}else if( IsImage(file.getName()) ){
					Files.add(file);
					names.add(file.getName());
				}
			}
		}
		setTitle(dir.getAbsolutePath());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	static boolean IsImage(String name){
		// Case-insensitive: "IMG.JPG" matches ".jpg".
		String lower = name.toLowerCase();
		for( String ext : IMAGE_EXTENSIONS )
			if( lower.endsWith(ext) ) return true;
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		File file = Files.get(position);
		// A folder replaces the list in place; the only way back is the ".." entry.
		if( file.isDirectory() ){
			Show(file);
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra("Path", file.getAbsolutePath()));
		finish();
	}
}
