/*
 * Shows a fragment handed over through the CMGlobal singleton as a full-screen detail page.
 * onCreate checks login state or a class whitelist, then checks that the fragment matches the hash
 * in the intent before adding it. onResume hooks a fling listener once, and a fling with
 * orientation 2 closes the page.
 */
package com.soldenor.mlplayer.phone;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMFindPasswordFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMModifyPasswordFragment;
import com.soldenor.mlplayer.CMPinFragment;
import com.soldenor.mlplayer.CMSMSRetrievePasswordFragment;
import com.soldenor.mlplayer.CMServiceAndSupportFragment;
import com.soldenor.mlplayer.ui.FrameLayoutCustom;
import com.soldenor.mlplayer.ui.LinearLayoutCustom;
import com.soldenor.mlplayer.ui.OnFlingListener;

public class DetailActivity extends BaseActivity implements OnFlingListener
{
	/**
	 * Set after the first onResume even when no flingcontainer view exists, so the lookup runs
	 * only once per instance.
	 */
	private boolean mCheckFlingView = false;	
	private BaseFragment fragment;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		fragment =  CMGlobal.getInstance().mDetailFragment;
		// Passes when logged in, or when the fragment's exact class is one of five listed by name;
		// a subclass does not match because full class names are compared.
		if(fragment!=null && (CMGlobal.getInstance().mLoginUIData.mblogin ||  
				   			  fragment.getClass().getName().equals(CMServiceAndSupportFragment.class.getName()) ||
				   			  fragment.getClass().getName().equals(CMPinFragment.class.getName()) ||
							  fragment.getClass().getName().equals(CMFindPasswordFragment.class.getName()) ||
							  fragment.getClass().getName().equals(CMModifyPasswordFragment.class.getName()) ||
							  fragment.getClass().getName().equals(CMSMSRetrievePasswordFragment.class.getName()) ))
		{	
			if(savedInstanceState == null)
			{
				// A missing "hash" extra defaults to 0, so it matches only a fragment whose
				// hashCode is 0; a mismatch means the singleton holds a different fragment than
				// the one this intent was started for.
				if( fragment.hashCode()!=getIntent().getIntExtra("hash", 0))
				{
					finish();
				}
				else
				{
					getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
				}
			}
			else
			{
				// A recreated activity (savedInstanceState non-null) is closed rather than
				// restoring the fragment.
				Toast.makeText(this, "DetailActivity no branch ", Toast.LENGTH_LONG).show();
				finish();
			}
		}
		else
		{
			CMGlobal.getInstance().BackToLogin(this);
			finish();	
		}
	}
	 
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	} 
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(!mCheckFlingView)
		{
			View v = getWindow().getDecorView().findViewById(R.id.flingcontainer);
			if (v != null) 
			{
				if (v instanceof LinearLayoutCustom) 
				{
					LinearLayoutCustom lv = (LinearLayoutCustom) v;
					lv.setOnFlingListener(this);
				}
				else if (v instanceof FrameLayoutCustom) 
				{
					FrameLayoutCustom fv = (FrameLayoutCustom) v;
					fv.setOnFlingListener(this);
				}
			}
			mCheckFlingView = true;
		}		
	}
	 
	@Override
	public void OnFling(int orientation)
	{	
		if(orientation==2)
		{
			finish();
		}
	}
	 
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return false;
	} 
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	 
	@Override
	public void onBackPressed()
	{
		// The fragment gets first chance; default back handling runs only when it returns false or
		// there is no fragment.
		if(fragment == null || !fragment.onBackPressed())
			super.onBackPressed();
	}
}
