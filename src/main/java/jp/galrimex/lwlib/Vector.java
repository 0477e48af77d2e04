/*
 * Holds a mutable 3D point and passes planar distance to Vector2D.GetLength.
 */
package jp.galrimex.lwlib;

public class Vector {

	public float X, Y, Z;

	public void Set(float x, float y, float z){
		X = x;
		Y = y;
		Z = z;
	}

	public static float GetDistance2D(float x0, float y0, float x1, float y1){
		return Vector2D.GetLength( x1 - x0, y1 - y0 );
	}
}
