package jp.galrimex.lwlib;

import android.media.ExifInterface;

import java.io.IOException;

public class Exif {

	/**
	 * Texture coordinates of the corners bottom-left, bottom-right, top-left, top-right that show
	 * an image upright, by EXIF orientation 1 to 8 (6 and 8 are the quarter turns).
	 */
	private static final float[][] ORIENTATION_ST = {
		{ 0,1, 1,1, 0,0, 1,0 },
		{ 1,1, 0,1, 1,0, 0,0 },
		{ 1,0, 0,0, 1,1, 0,1 },
		{ 0,0, 1,0, 0,1, 1,1 },
		{ 1,0, 1,1, 0,0, 0,1 },
		{ 1,1, 1,0, 0,1, 0,0 },
		{ 0,1, 0,0, 1,1, 1,0 },
		{ 0,0, 0,1, 1,0, 1,1 },
	};

	/**
	 * The file's EXIF orientation tag, 0 when it has none or can't be read.
	 */
	public static int GetOrientation(String path){
		try{
			return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		}catch( IOException e ){
			return 0;
		}
	}

	public static float[] GetOrientationST(int orientation){
		if( orientation < 1 || orientation > 8 ) orientation = 1;
		return ORIENTATION_ST[ orientation - 1 ];
	}
}
