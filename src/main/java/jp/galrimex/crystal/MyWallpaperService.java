/*
 * Runs an OpenGL live wallpaper whose look comes from the default SharedPreferences. Static
 * helpers track a one-day trial for packages ending in "free" and seed or reset the stored
 * settings. The engine calls InitPref before building its renderer, then pushes settings into it
 * through onSharedPreferenceChanged, where a null key means "apply all". Later edits, the
 * "VisibilityChanged" flag and touch and orientation events reach the renderer while it exists.
 */
package jp.galrimex.crystal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class MyWallpaperService extends GLWallpaperService 
{

	/**
	 * Returns true only for a "free" package whose first_run lies 0 to 86400000 ms (24 hours) in
	 * the past. The first call records first_run, so the trial clock starts the first time
	 * anything asks. A first_run in the future gives a negative elapsed time and counts as
	 * expired.
	 */
	static boolean IsTrial(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);					//	設定pref
		String package_name = context.getPackageName();
		if( package_name.endsWith("free") )
		{
			if( pref.contains("first_run") == false )
			{
				pref.edit().putLong("first_run", System.currentTimeMillis()).commit();
			}
			long first_run = pref.getLong("first_run", 0);
			long elapsed_time = System.currentTimeMillis() - first_run;
			if( elapsed_time >= 0 && elapsed_time <= 86400000 )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True only for a "free" package whose trial is over; paid and trial packages give false.
	 */
	static boolean IsFree(Context context)
	{
		String package_name = context.getPackageName();
		return package_name.endsWith("free") && !IsTrial(context);
	}
	
	/**
	 * Writes default settings. For paid or trial packages only missing keys are filled, keeping
	 * user choices. For an expired free package every listed key is overwritten on each call,
	 * undoing any edit. image_path is never written here.
	 */
	static void InitPref(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);					//	設定pref
		String package_name = context.getPackageName();

		boolean is_free = false;
		if( package_name.endsWith("free") && IsTrial(context) == false )
		{
			is_free = true;
		}
		
		// Recorded here as well, because IsTrial writes first_run only for free packages and the
		// engine reads it on a full refresh.
		if( pref.contains("first_run") == false )
		{
			pref.edit().putLong("first_run", System.currentTimeMillis()).commit();
		}

		if( is_free || pref.contains("element_type") == false )
		{
			pref.edit().putString("element_type", ""+0).commit();
		}
		if( is_free || pref.contains("element_count") == false )
		{
			pref.edit().putInt("element_count", 20).commit();
		}
		if( is_free || pref.contains("element_scale") == false )
		{
			pref.edit().putInt("element_scale", 200).commit();
		}
		if( is_free || pref.contains("element_speed") == false )
		{
			pref.edit().putInt("element_speed", 150).commit();
		}
		if( is_free || pref.contains("element_dir") == false )
		{
			pref.edit().putString("element_dir", ""+0).commit();
		}
		if( is_free || pref.contains("element_broken") == false )
		{
			pref.edit().putInt("element_broken", 0).commit();
		}
		if( is_free || pref.contains("element_glitter") == false )
		{
			pref.edit().putInt("element_glitter", 5).commit();
		}
		if( is_free || pref.contains("sprinkle_glitter") == false )
		{
			pref.edit().putBoolean("sprinkle_glitter", true).commit();
		}
		if( is_free || pref.contains("bg_mode") == false )
		{
			pref.edit().putString("bg_mode", "gradation").commit();
		}
		if( is_free || pref.contains("gradation0") == false )
		{
			pref.edit().putInt("gradation0", 0xFF808080).commit();
		}
		if( is_free || pref.contains("gradation1") == false )
		{
			pref.edit().putInt("gradation1", 0xFFC0C0C0).commit();
		}
		if( is_free || pref.contains("glare_circle") == false )
		{
			pref.edit().putBoolean("glare_circle", true).commit();
		}
	}
	
	/**
	 * onSharedPreferenceChanged maps the stored bg_mode strings "gradation", "image" and
	 * "image_scroll" onto these values for the renderer.
	 */
	static final int BG_MODE_GRADATION = 0;
	static final int BG_MODE_IMAGE = 1;
	static final int BG_MODE_IMAGE_SCROLL = 2;
	
	@Override
	public WallpaperService.Engine onCreateEngine() 
	{
		return new MyEngine(this, getResources());
	}

	class MyEngine extends GLWallpaperService.GLEngine implements android.content.SharedPreferences.OnSharedPreferenceChangeListener , SensorEventListener
	{
		Context Context_;
		SharedPreferences Pref;
		MyRenderer Renderer;
		
		public MyEngine( Context context, Resources resource)
		{
			super();
			Context_ = context;
			Pref = PreferenceManager.getDefaultSharedPreferences(context);					//	設定pref
			// Defaults must exist before the renderer is built and before the full refresh below
			// reads them.
			InitPref(context);
			Renderer = new MyRenderer(resource, Pref);
			setRenderer( Renderer );
			setRenderMode(RENDERMODE_CONTINUOUSLY);
			Pref.registerOnSharedPreferenceChangeListener(this);
			// A null key applies every setting, giving the new renderer its complete initial
			// state.
			onSharedPreferenceChanged(Pref, null);
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) 
		{
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled( true );
		}
		
		@Override
		public void onDestroy()
		{
			super.onDestroy();
			// Clearing Renderer makes every later callback skip its renderer work, since each one
			// checks for null.
			if( Renderer != null )
			{
				Renderer.release();
			}
			Renderer = null;
		}

		@Override
		public void onSensorChanged(SensorEvent event) 
		{
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
			{
				if( Renderer != null )
				{
					// Only orientation readings are used; the three values are passed through
					// unchanged.
					Renderer.SetOrientation(event.values[0], event.values[1], event.values[2]);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{
		}
 		
		@Override
		public void onResume( )
		{
			super.onResume();
			String package_name = MyWallpaperService.this.getPackageName();
			// After an expired free package resumes, InitPref resets all settings again. Each
			// value that actually changes reaches the renderer through the registered listener,
			// since both use the service's default preferences.
			if( package_name.endsWith("free") && IsTrial(Context_) == false )
			{
				InitPref(Context_);
			}
		}
		
		@Override
		public void onSurfaceCreated( SurfaceHolder holder )
		{
			super.onSurfaceCreated(holder);
		}
		
		
		@Override
		public void onSurfaceChanged( SurfaceHolder holder , int format , int width , int height )
		{
			super.onSurfaceChanged(holder, format, width, height);
			// Reapplies every setting after a surface change, like the null-key call in the
			// constructor.
			onSharedPreferenceChanged(Pref, null);
		}
		
		@Override
		public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) 
		{
			onSharedPreferenceChanged(Pref, null);
		}
		
		
		@Override
		public void onTouchEvent(MotionEvent event)
		{
			super.onTouchEvent(event);
			if( Renderer != null )
			{
				Renderer.TouchEvent(event.getAction(), (int)event.getX(), (int)event.getY() );
			}
		}
				
		
		
		/**
		 * Sets the renderer first, then saves. If pref is the registered instance, the commits
		 * also call onSharedPreferenceChanged, which sets the same colours again.
		 */
		public void SetBgColorFix( SharedPreferences pref, int color0, int color1)
		{
			Renderer.SetGradation0(color0);
			Renderer.SetGradation1(color1);
			pref.edit().putInt("gradation0", color0 ).commit();
			pref.edit().putInt("gradation1", color1 ).commit();
		}
		
		@Override
		public void onSharedPreferenceChanged( SharedPreferences pref, String key )
		{
			if( Renderer != null )
			{
				{
					// The settings activity removes this key before writing it, so this branch
					// also runs for the removal. The contains check skips that call and acts only
					// on the written value.
					if( key != null &&  key.equals("VisibilityChanged"))
					{
						if( pref.contains( "VisibilityChanged" ) )
						{
							onVisibilityChanged( pref.getBoolean("VisibilityChanged" , false ) );
						}
					}
					// first_run is applied only on a full refresh, not when that key alone
					// changes.
					if( key == null )
					{
						Renderer.SetFirstRun( pref.getLong("first_run", 0));
					}
					if( key == null || key.equals("element_type") )
					{
						// element_type and element_dir are stored as strings (InitPref writes "0")
						// and parsed to int here.
						Renderer.SetElementType( Integer.parseInt(pref.getString("element_type" , "0" ) ) );
					}
					if( key == null || key.equals("element_count") )
					{
						// The fallback numbers in these reads apply only when a key is absent.
						Renderer.SetElementCount( pref.getInt("element_count" , 100 ) );
					}
					if( key == null || key.equals("element_scale") )
					{
						Renderer.SetElementScale( pref.getInt("element_scale" , 100 ) );
					}
					if( key == null || key.equals("element_speed") )
					{
						Renderer.SetElementSpeed( pref.getInt("element_speed" , 100 ) );
					}
					if( key == null || key.equals("element_dir") )
					{
						Renderer.SetElementDir( Integer.parseInt(pref.getString("element_dir" , "0" ) ) );
					}
					if( key == null || key.equals("element_broken") )
					{
						Renderer.SetElementBrokenRate( pref.getInt("element_broken" , 0 ) );
					}
					if( key== null || key.equals("element_glitter") )
					{
						Renderer.SetElementGlitterRate( pref.getInt("element_glitter" , 0 ) );
					}
					if( key == null || key.equals("sprinkle_glitter") )
					{
						Renderer.SetSprinkleGlitter( pref.getBoolean("sprinkle_glitter" , false ) );
					}
					if( key == null || key.equals("gradation0") )
					{
						Renderer.SetGradation0( pref.getInt("gradation0" , 0xFF000000 ) );
					}
					if( key == null || key.equals("gradation1") )
					{
						Renderer.SetGradation1( pref.getInt("gradation1" , 0xFF000000 ) );
					}
					if( key == null || key.equals("image_path") )
					{
						Renderer.SetBGImage(pref.getString("image_path" , "" ) );
					}
					if( key == null || key.equals("glare_circle") )
					{
						Renderer.SetGlareCircle( pref.getBoolean("glare_circle" , true ) );
					}
					// An unrecognised non-empty string falls back to BG_MODE_GRADATION, e.g. "xyz"
					// gives 0. An empty or missing bg_mode leaves the renderer's mode unchanged.
					if( key == null || key.equals("bg_mode") )
					{
						String bg_mode_string = pref.getString("bg_mode" , "" );
						int bg_mode = BG_MODE_GRADATION;
						if( bg_mode_string.equals("image"))
						{
							bg_mode = BG_MODE_IMAGE;
						}
						if( bg_mode_string.equals("image_scroll"))
						{
							bg_mode = BG_MODE_IMAGE_SCROLL;
						}
						if( bg_mode_string.length() != 0 )
						{
							Renderer.SetBgMode(bg_mode);
						}
					}
				}
			}
		}
	}
}
