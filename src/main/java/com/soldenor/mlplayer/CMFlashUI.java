/*
 * Shows a web page in a JavaScript-enabled WebView, with the title and URL taken from the intent
 * extras cTitle and cUrl. If CMGlobal reports no login, it sends the user back to login and builds
 * no view. Every load, the first one and each link the page follows, goes through loadMyUrl, which
 * rewrites it with CMGlobal.getUrl. On API 11 and later it sets the window's hardware acceleration
 * flag, read by reflection.
 */
package com.soldenor.mlplayer;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvoza.app.elearning.R;

import java.lang.reflect.Field;

public class CMFlashUI extends BaseActivity 
{
    /**
     * Intent extra keys; senders must use these exact strings.
     */
    public static final String  cTitle = "com.soldenor.mlplayer.CMWmlUI.title";
    public static final String  cUrl = "com.soldenor.mlplayer.CMWmlUI.url";
    public static final String  cType = "com.soldenor.mlplayer.CMWmlUI.type";
    
	private WebView			webview = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ui_flash);
		
		// With no login, webview stays null, and LoadUrl and onDestroy both check for that.
		if ( CMGlobal.getInstance().mLoginUIData.mblogin == false )
		{
			CMGlobal.getInstance().BackToLogin(this);
		}
		else {
    		webview = (WebView) findViewById(R.id.webview);
    		webview.setHorizontalScrollBarEnabled(false);
    		webview.setVerticalScrollBarEnabled(false);
    		
    		setTitle(getIntent().getStringExtra(cTitle));
    		setLeftBack();
    		
    		// Build.VERSION.SDK is a string, so it is parsed to an int before the comparison.
    		if (Integer.valueOf(Build.VERSION.SDK) >= 11)  
            {      	
                // Fallback used when the field cannot be read; reflection errors are only printed,
                // and the flag is still applied.
                int flag = 0x1000000;  
                try {  
                    Field hc = WindowManager.LayoutParams.class.getDeclaredField("FLAG_HARDWARE_ACCELERATED");  
                    try {  
                        hc.setAccessible(true);  
                        flag = hc.getInt(null);  
                    } catch (IllegalArgumentException e) {  
                        e.printStackTrace();  
                    } catch (IllegalAccessException e) {  
                        e.printStackTrace();  
                    }  
                      
                } catch (SecurityException e) {  
                    e.printStackTrace();  
                } catch (NoSuchFieldException e) {  
                    e.printStackTrace();  
                }  
                  
                // Passing the flag as both value and mask turns it on without changing other
                // window flags.
                getWindow().setFlags(flag,flag);  
            }  
    		
    		webview.getSettings().setJavaScriptEnabled(true);
    
    		webview.setWebViewClient(new WDWebViewClient());
    
    		webview.setOnTouchListener(webviewTouchListener);
    		
    		LoadUrl(getIntent().getStringExtra(cUrl));
    	}	
	}
	
	@Override
	protected void onDestroy() 
	{
		if ( webview != null )
		{
			webview.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() 
	{
	    super.onBackPressed();
	}
	
	View.OnClickListener		mCloseOnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			onBackPressed();
		}
	};

	/**
	 * While any fragment is on the back stack, touches are consumed so the page beneath does not
	 * react; otherwise they pass through to the WebView.
	 */
	View.OnTouchListener		webviewTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			FragmentManager fg = getSupportFragmentManager();
			int count = fg.getBackStackEntryCount();
			if ( count > 0 )
				return true;
			
			return false;
		}
	};
	

	public void LoadUrl(String surl)
	{
		// Null or empty URLs are ignored, as are calls before the WebView exists.
		if ( surl != null && surl.length() > 0 && webview != null)
		{
			loadMyUrl(webview, surl);
		}
	}
	
	View.OnClickListener mFavoriteOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			CMGlobal gl = CMGlobal.getInstance();
			gl.FavoriteItem(CMFlashUI.this, gl.mFlashUIData.item);
		}
	};
	    
	public void loadMyUrl(WebView webview, String url){
		webview.loadUrl(CMGlobal.getInstance().getUrl(url));
	}
	 
	/**
	 * Returning true after loading the URL itself keeps navigation inside this WebView and sends
	 * each link through getUrl.
	 */
	final class WDWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	loadMyUrl(view,url);
            //此处用于重定向
        	return true;
        }
    }
	
}
