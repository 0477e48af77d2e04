/*
 * Computes a 2D vector's Euclidean length; (3, 4) gives 5.
 */
package jp.galrimex.lwlib;

public class Vector2D {

	public static float GetLength(float x, float y){
		return (float)Math.sqrt( x * x + y * y );
	}
}
