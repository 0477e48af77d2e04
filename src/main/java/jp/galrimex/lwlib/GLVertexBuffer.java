package jp.galrimex.lwlib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Vertex, texture coordinate and colour arrays with one texture, drawn with OpenGL ES 1.x.
 * A quad is two triangles of three vertices each. Data created as fixed is written once and kept;
 * the rest is written anew each frame, and Draw rewinds it.
 */
public class GLVertexBuffer {

	public int Texture;
	public int TexWidth, TexHeight;

	private int Mode = GL10.GL_TRIANGLES;
	private int VertexMax = 4;
	private FloatBuffer Vertex, ST;
	private final FloatBuffer Rect = NewFloatBuffer(12);
	private ByteBuffer Color;
	private boolean VertexFixed, STFixed, ColorFixed;

	private static FloatBuffer NewFloatBuffer(int count){
		return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * @param mode GL primitive: 4 triangles (count triangles), 5 a strip (count vertices)
	 */
	public void CreateVertex(int mode, int count, boolean fixed){
		Mode = mode;
		VertexMax = ( mode == GL10.GL_TRIANGLES ) ? count * 3 : count;
		Vertex = NewFloatBuffer( VertexMax * 3 );
		VertexFixed = fixed;
	}

	public void CreateST(boolean fixed){
		ST = NewFloatBuffer( VertexMax * 2 );
		STFixed = fixed;
	}

	public void CreateColor(boolean fixed){
		Color = ByteBuffer.allocateDirect( VertexMax * 4 ).order(ByteOrder.nativeOrder());
		ColorFixed = fixed;
	}

	public void SetVertex(float x, float y, float z){
		Vertex.put(x).put(y).put(z);
	}

	/**
	 * One vertex's colour: the low byte is red, then green, blue and alpha.
	 */
	public void SetColor(int color){
		Color.put((byte)color).put((byte)(color >> 8)).put((byte)(color >> 16)).put((byte)(color >>> 24));
	}

	public void SetST(float[] st){
		ST.put(st);
	}

	private void SetST(float l, float t, float r, float b){
		ST.put(l).put(b).put(r).put(b).put(l).put(t);
		ST.put(r).put(b).put(r).put(t).put(l).put(t);
	}

	/**
	 * Texture coordinates of one quad: cell index, counted row by row in an atlas of cols x rows.
	 */
	public void SetSTRect(int cell, int cols, int rows){
		float l = ( cell % cols ) / (float)cols, t = ( cell / cols ) / (float)rows;
		SetST( l, t, l + 1.0f / cols, t + 1.0f / rows );
	}

	/**
	 * The same cell as SetSTRect, mirrored left to right.
	 */
	public void SetSTRectReversal(int cell, int cols, int rows){
		float l = ( cell % cols ) / (float)cols, t = ( cell / cols ) / (float)rows;
		SetST( l + 1.0f / cols, t, l, t + 1.0f / rows );
	}

	public void SetVertexRect(float x, float y, float w, float h){
		SetVertexRotRect( x, y, w, h, 0 );
	}

	/**
	 * A quad centred on x, y with half sizes w, h, turned by rot radians.
	 */
	public void SetVertexRotRect(float x, float y, float w, float h, float rot){
		float c = (float)Math.cos(rot), s = (float)Math.sin(rot);
		float wc = w * c, ws = w * s, hc = h * c, hs = h * s;
		// bottom-left, bottom-right, top-left, then bottom-right, top-right, top-left
		SetVertex( x - wc + hs, y - ws - hc, 0 );
		SetVertex( x + wc + hs, y + ws - hc, 0 );
		SetVertex( x - wc - hs, y - ws + hc, 0 );
		SetVertex( x + wc + hs, y + ws - hc, 0 );
		SetVertex( x + wc - hs, y + ws + hc, 0 );
		SetVertex( x - wc - hs, y - ws + hc, 0 );
	}

	public void Draw(GL10 gl){
		int count = Vertex.position() / 3;
		if( count > 0 ){
			Bind(gl);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, Vertex.position(0));
			gl.glDrawArrays(Mode, 0, count);
		}
		if( VertexFixed ) Vertex.position( count * 3 ); else Vertex.position(0);
		if( ST != null && !STFixed ) ST.position(0);
		if( Color != null && !ColorFixed ) Color.position(0);
	}

	/**
	 * The whole texture as one rectangle from x, y, with the coordinates that SetST gave.
	 */
	public void Draw(GL10 gl, int x, int y, int w, int h){
		Rect.put(new float[]{ x, y, 0, x + w, y, 0, x, y + h, 0, x + w, y + h, 0 }).position(0);
		Bind(gl);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, Rect);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		if( !STFixed ) ST.position(0);
	}

	private void Bind(GL10 gl){
		if( Texture != 0 && ST != null ){
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, Texture);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, ST.duplicate().position(0));
		}else{
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		if( Color != null ){
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, Color.duplicate().position(0));
		}else{
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColor4f(1, 1, 1, 1);
		}
	}

	public void Load(GL10 gl, Resources res, int id){
		Upload(gl, BitmapFactory.decodeResource(res, id));
	}

	/**
	 * Keeps the image's own alpha unpremultiplied, for blending with GL_SRC_ALPHA.
	 */
	public void LoadAlpha(GL10 gl, Resources res, int id){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPremultiplied = false;
		Upload(gl, BitmapFactory.decodeResource(res, id, opt));
	}

	/**
	 * A photo file, scaled to a power-of-two texture of at most 1024; false when it can't be read.
	 */
	public boolean Load(GL10 gl, String path){
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if( bitmap == null ) return false;
		int width = bitmap.getWidth(), height = bitmap.getHeight(), w = 1, h = 1;
		while( w < width && w < 1024 ) w *= 2;
		while( h < height && h < 1024 ) h *= 2;
		Upload(gl, Bitmap.createScaledBitmap(bitmap, w, h, true));
		TexWidth = width;
		TexHeight = height;
		return true;
	}

	private void Upload(GL10 gl, Bitmap bitmap){
		if( Texture == 0 ){
			int[] name = new int[1];
			gl.glGenTextures(1, name, 0);
			Texture = name[0];
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, Texture);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		TexWidth = bitmap.getWidth();
		TexHeight = bitmap.getHeight();
		bitmap.recycle();
	}

	public void Release(){
		Texture = 0;
		TexWidth = TexHeight = 0;
	}
}
