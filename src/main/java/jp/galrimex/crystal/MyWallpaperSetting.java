/*
 * Shows the wallpaper's settings screen and stores choices in the default SharedPreferences, where
 * the wallpaper engine reads them. onCreate loads one of three layouts. An expired free package
 * gets greyed-out rows that open a purchase dialog. A trial package also gets an ad, and trial and
 * paid both wire up the background list, image picker and colour pickers. Picker results return
 * through onActivityResult, which stores them. The change listener then refreshes colour icons and
 * keeps bg_mode matched to the background last edited. Lifecycle callbacks write a
 * VisibilityChanged flag that the engine relays to its visibility handling.
 */
package jp.galrimex.crystal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import jp.galrimex.lwlib.IconPreferenceScreen;
import jp.galrimex.lwlib.MainView;

public class MyWallpaperSetting extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Request codes that let onActivityResult tell the two colour pickers and the image picker
	 * apart.
	 */
	private final static int ACTION_GRADATION0 = 1;
	private final static int ACTION_GRADATION1 = 2;
	private final static int ACTION_SELECT_IMAGE = 3;
	
    /**
     * True for every package ending in "free", including one still in trial.
     */
    boolean IsFreeVersion()
    {
    	String package_name = getPackageName();
    	return package_name.endsWith("free");
    }
    
    @Override    
    protected void onCreate( Bundle savedInstanceState ) 
    {    	
        super.onCreate( savedInstanceState );
    	setContentView(R.layout.preference);

    	
		//	設定保存のイベント登録
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    	
    	// The free branch returns early, so none of the listeners wired below exist there. Trial
    	// falls through to the same wiring as paid.
    	if( MyWallpaperService.IsFree( this ))
    	{
    		addPreferencesFromResource(R.xml.setting_free );
    		
    		//	無効化
    		String disable_preference_key[] = {
    				"element_type" ,
    				"element_count" ,
    				"element_scale" ,
    				"element_speed" ,
    				"element_dir" ,
    				"element_broken" ,
    				"element_glitter" ,
    				"sprinkle_glitter" ,
    				"bg_mode" ,
    				"gradation0" ,
    				"gradation1" ,
    				"image_path" ,
    		};
    		// Keys absent from the loaded layout are skipped inside Disabled.
    		for(int i = 0; i < disable_preference_key.length; i++ )
    		{
    			Disabled( disable_preference_key[i] );
    		}
    		
    		OpenAd();
    		return;
    	}else
		if( MyWallpaperService.IsTrial( this ))
    	{
    		addPreferencesFromResource(R.xml.setting_trial );
    		OpenAd();
    	}else
    	{
			addPreferencesFromResource(R.xml.setting);
    	}
		// Shows the current bg_mode entry as the summary and keeps it updated when the user
		// changes it.
		SetListPreferenceSummary("bg_mode");
		Preference preference = getPreferenceScreen().findPreference("image_path");
		preference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				OpenFileManager();
				return true;
			}
		});
		// Both colour rows share one listener class, which tells them apart by key.
		getPreferenceScreen().findPreference("gradation0").setOnPreferenceClickListener( new PreferenceClickListener() );
		getPreferenceScreen().findPreference("gradation1").setOnPreferenceClickListener( new PreferenceClickListener() );
    }
    
    /**
     * Cancel only closes the dialog. The positive button opens the paid package's store page with
     * ACTION_VIEW.
     */
    void OpenPurchase()
    {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);	
		alertDialogBuilder.setIcon( R.drawable.thumbnail );
		alertDialogBuilder.setTitle( R.string.purchase_title );
		alertDialogBuilder.setMessage( R.string.purchase );
		alertDialogBuilder.setNegativeButton( getResources().getString(R.string.menu_cancel) , new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog , int which )
			{
				
			}
		});
		alertDialogBuilder.setPositiveButton( getResources().getString(R.string.menu_purchase) , new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog , int which )
			{
				{
					Uri uri = Uri.parse("market://details?id=jp.galrimex.crystal_paid");
					final Intent it = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(it);
				}
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
    }
    
    /**
     * The ad id comes from this activity's AD_ID meta-data. If the activity or its meta-data is
     * not found, no ad is opened.
     */
    void OpenAd()
    {
		LinearLayout linearlayout = findViewById(R.id.layout);
		try
		{
			ActivityInfo info = getApplicationContext().getPackageManager().getActivityInfo( this.getComponentName() , PackageManager.GET_META_DATA );
			if( info != null && info.metaData != null )
			{
				MainView.OpenAd(this, linearlayout , info.metaData.getString("AD_ID" ), 0);
			}
		} catch (PackageManager.NameNotFoundException e)
		{
		}
    }
    
    
    /**
     * リストパッケージ設定で Summary に選択文字列を表示
     * @param key (String) 選択肢のKEY
     */
    protected void SetListPreferenceSummary( String key )
    {
    	// Does nothing when the key is not in the loaded layout.
    	ListPreference listpref = (ListPreference)getPreferenceScreen().findPreference( key );
    	if( listpref == null )return;
    	
    	SetSummary(listpref);
		listpref.setOnPreferenceChangeListener(defaultSummaryListener);	
	}
    
    /**
     * Makes a row act unavailable. Clicks open the purchase dialog instead of the editor, the
     * widget is removed, and title and summary are recoloured with fixed RGB values.
     */
    protected void Disabled( String key )
    {    	
    	if( getPreferenceScreen().findPreference(key) == null )return;
    	
    	
		getPreferenceScreen().findPreference(key).setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				OpenPurchase();
				return true;
			}
		});

    	getPreferenceScreen().findPreference(key).setWidgetLayoutResource(0);
    	
int TITLE_FIX_0 = 80;
int TITLE_FIX_1 = 80+16;

    	SpannableString title = new SpannableString( getPreferenceScreen().findPreference(key).getTitle());
    	title.setSpan( new ForegroundColorSpan( Color.rgb(TITLE_FIX_0, TITLE_FIX_0, TITLE_FIX_1) ) , 0 , title.length() , 0 );
    	getPreferenceScreen().findPreference(key).setTitle(title);
    	
    	SpannableString summary = new SpannableString( getPreferenceScreen().findPreference(key).getSummary());
    	summary.setSpan( new ForegroundColorSpan(  Color.rgb(112, 112, 128) ) , 0 , summary.length() , 0 );
    	getPreferenceScreen().findPreference(key).setSummary(summary);
    }
    
    /**
     * 表示状態を設定に保存(壁紙側へ通知)
     * 
     */
    public void SetVisibilityChanged( boolean is_visible )
    {
    	// Removing the key first means the put always changes the stored value. Listeners are
    	// therefore notified even when is_visible equals the previous value; the engine ignores
    	// the removal notice.
    	getPreferenceManager().getSharedPreferences().edit().remove("VisibilityChanged").commit();
    	getPreferenceManager().getSharedPreferences().edit().putBoolean("VisibilityChanged", is_visible ).commit();
    }
    
    @Override
    public void onResume( )
    {
    	super.onResume();
		// Resume writes true and pause writes false, while stop and destroy write true. Leaving
		// the screen (pause, then stop) therefore ends with true stored.
		SetVisibilityChanged(true);
    }
    
    @Override
    public void onPause( )
    {
    	super.onPause();
    	SetVisibilityChanged(false);
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener( this );
        SetVisibilityChanged(true);
    }
    
    @Override
    public void onStop( )
    {
    	super.onStop();
    	SetVisibilityChanged(true);
    }
    
    
	/**
	 * Shows the display entry for the chosen value; returning true lets the new value be stored.
	 */
	Preference.OnPreferenceChangeListener defaultSummaryListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange( Preference preference , Object newValue )
		{
			ListPreference listpref = (ListPreference)preference;
			int listId = listpref.findIndexOfValue( (String)newValue );
			CharSequence[] entries = listpref.getEntries();
			preference.setSummary( entries[listId] );
			return true;
		}
	};
	
	/**
	 * Writes bg_color only when the stored string differs from mode, so an unchanged value raises
	 * no change event.
	 */
	void SetBgColor( SharedPreferences pref , String mode )
	{
		String current = pref.getString("bg_color", "");
		if( current.equals(mode) == false)
		{
			ListPreference listpref = (ListPreference)getPreferenceScreen().findPreference( "bg_color" );
			listpref.setValue(mode);			
		}
	}
    
	/**
	 * The path chosen in the file manager returns to onActivityResult under ACTION_SELECT_IMAGE.
	 */
	void OpenFileManager()
	{
		Intent intent = new Intent();
		intent.setClassName(getPackageName(),"jp.galrimex.lwlib.FileManager");
		startActivityForResult(intent,ACTION_SELECT_IMAGE);
	}
	
	/**
	 * Matches bg_mode to the kind of background just edited. 0 means gradation and 1 means an
	 * image. If an image mode, "image" or "image_scroll", is already stored it is kept; otherwise
	 * "image" is chosen.
	 */
	void SetBgMode( SharedPreferences pref , int mode )
	{
		String mode_str = pref.getString("bg_mode", "");
		if( mode == 0 && mode_str.equals("gradation") == true )return;
		if( mode == 1 && ( mode_str.equals("image") == true || mode_str.equals("image_scroll") == true ) )return;
		ListPreference listpref = (ListPreference)getPreferenceScreen().findPreference( "bg_mode" );
		if( mode == 0 )
		{
			listpref.setValue("gradation");
		}else
		{
			listpref.setValue("image");
		}		
		// setValue saves the value and raises a bg_mode change event. It does not call
		// defaultSummaryListener, so the summary is refreshed here.
		SetSummary(listpref);
	}
	
	/**
	 * Picking an image mode with no saved path opens the file manager. Saving a path or a
	 * gradation colour switches bg_mode to match. Example: a new image_path calls SetBgMode(pref,
	 * 1), which stores "image". The resulting bg_mode event finds a non-empty path and does not
	 * reopen the picker.
	 */
	@Override
	public void onSharedPreferenceChanged( SharedPreferences pref, String key )
	{
		if( key != null )
		{
			if( key.equals("bg_mode"))
			{
				String mode = pref.getString("bg_mode", "");
				if( mode.equals("image") == true || mode.equals("image_scroll") == true)
				{
					String image_path = pref.getString("image_path", "");
					if( image_path.length() == 0 )
					{
						OpenFileManager();
					}
				}
			}
			if( key.equals("image_path"))
			{
				SetBgMode( pref , 1 );
			}
			if( key.equals("gradation0"))
			{
				int color = pref.getInt("gradation0", 0x00FFFFFF);
				SetIcon( "gradation0" , color );
				SetBgMode( pref , 0 );
			}
			if( key.equals("gradation1"))
			{
				int color = pref.getInt("gradation1", 0x00FFFFFF);
				SetIcon( "gradation1" , color );
				SetBgMode( pref , 0 );
			}
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent ) 
	{
		// A cancelled picker changes nothing.
		if( resultCode == RESULT_OK )
		{
			Bundle bundle = intent.getExtras();
			switch( requestCode )
			{
			case ACTION_GRADATION0:
			case ACTION_GRADATION1:
				if( bundle != null ){
					int color = bundle.getInt("SelectedColor");
					// Swaps the lowest and third bytes and drops the top byte, e.g. 0xFF112233
					// becomes 0x00332211. OpenColorPickerDialog applies the same swap before
					// sending, so a colour returned unchanged is stored in its original order
					// without its top byte.
					int color_rev = ((color & 0x000000FF) << 16 | (((color >> 8) & 0x000000FF) << 8) | ((color >> 16) & 0x000000FF));
					if( requestCode == ACTION_GRADATION0 )
					{
						getPreferenceManager().getSharedPreferences().edit().putInt("gradation0" , color_rev ).commit();
						SetIcon( "gradation0" , color_rev );
					}else
					{
						getPreferenceManager().getSharedPreferences().edit().putInt("gradation1" , color_rev ).commit();
						SetIcon( "gradation1" , color_rev );
					}
				}
				break;
			case ACTION_SELECT_IMAGE:
				if( bundle != null ){
					// Committing image_path triggers onSharedPreferenceChanged, which switches
					// bg_mode to an image mode.
					getPreferenceManager().getSharedPreferences().edit().putString("image_path" , bundle.getString("Path") ).commit();	//	パスを保存
				}
				break;
			}
		}
	}
	/**
	 * Sends the stored colour, 0 if absent, byte-swapped as in onActivityResult. Always returns
	 * true, so the click counts as handled.
	 */
	public boolean OpenColorPickerDialog( String key , int action )
	{
		int color = getPreferenceManager().getSharedPreferences().getInt(key,0);
		int color_rev = ((color & 0x000000FF) << 16 | (((color >> 8) & 0x000000FF) << 8) | ((color >> 16) & 0x000000FF));
		
		Intent intent = new Intent();
		intent.setClassName(getPackageName(),"jp.galrimex.lwlib.ColorPickerDialog");
		intent.putExtra( "SelectedColor" , color_rev );
		startActivityForResult(intent,action);
		return true;
	}
	
	
	public class PreferenceClickListener implements Preference.OnPreferenceClickListener
	{
		@Override
		public boolean onPreferenceClick(Preference pref) 
        {
        	boolean ret = true;
        	// Any package ending in "free", including a trial, gets the purchase dialog instead of
        	// a colour picker.
        	if( getPackageName().endsWith("free") )
        	{
        		OpenPurchase();
        	}else
        	{
	        	if( pref.getKey().equals("gradation0"))
	            {
	        		ret = OpenColorPickerDialog( "gradation0" , ACTION_GRADATION0 );
	            }else
	            if( pref.getKey().equals("gradation1"))
	            {
	            	ret = OpenColorPickerDialog( "gradation1" , ACTION_GRADATION1 );
	            }
        	}
        	return ret;
        }
	}
	
	
	/**
	 * Reads the stream in 1024-byte chunks until read returns 0 or less, then closes both streams
	 * and returns all bytes. On any exception it closes them quietly and rethrows the original
	 * exception.
	 */
	public static byte[] file2data(InputStream fin) throws Exception{
		ByteArrayOutputStream out = null;
		byte[] buff = new byte[1024];
		
		try {
			out = new ByteArrayOutputStream();
			while(true){
				int size = fin.read(buff);
				if(size > 0){
					out.write(buff, 0, size);
				}else{
					break;
				}
			}
			fin.close();
			out.close();
			
			// ByteArrayOutputStreamからbyte[]を取り出し
			return out.toByteArray();
			
		} catch (Exception e) {
			try {
				if(fin != null) fin.close();
				if(out != null) out.close();
			} catch (Exception e2) {}
			throw e;
		}
	}
	
	public void SetIcon( String key , int color  )
	{
		try
		{
			// A fresh copy of the raw resource is read on each call, so earlier edits never carry
			// over.
			byte[] buff = file2data( getResources().openRawResource(R.drawable.color_icon));
			byte r = (byte)((color >> 16) & 0x000000FF);
			byte g = (byte)((color >> 8) & 0x000000FF);
			byte b = (byte)(color & 0x000000FF);
			// Writes the colour's three low bytes as r, g, b at offsets 54 to 56, and zero at 57,
			// before decoding the modified bytes.
			buff[54] = r;
			buff[55] = g;
			buff[56] = b;
			buff[57] = 0;
		    Bitmap bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length);
		    Drawable drawable = new BitmapDrawable(bitmap);
		    PreferenceScreen screen = getPreferenceScreen();
		    IconPreferenceScreen pref = (IconPreferenceScreen)screen.findPreference(key);
		    // The key must name an IconPreferenceScreen. Every exception in this method is
		    // swallowed, leaving the icon unchanged.
		    pref.setIcon(drawable);
		}catch( Exception e )
		{            		
		}   
	}
	
	void SetSummary( ListPreference listpref )
	{
		// Shows the display entry at the current value's index as the summary.
		int listId = listpref.findIndexOfValue( listpref.getValue() );
		CharSequence[] entries = listpref.getEntries();
		listpref.setSummary( entries[listId] );
	}
}
