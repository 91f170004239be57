/*
 * Works like DetailActivity but is gated by a class name in the NAME extra: only two listed
 * classes bypass the login check. The singleton fragment is fetched and hash-checked only on a
 * fresh start, and a fling with orientation 2 finishes the page with a slide animation.
 */
package com.soldenor.mlplayer.phone;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMFindPasswordFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMServiceAndSupportFragment;
import com.soldenor.mlplayer.ui.FrameLayoutCustom;
import com.soldenor.mlplayer.ui.LinearLayoutCustom;
import com.soldenor.mlplayer.ui.OnFlingListener;

public class DialogActivity extends BaseActivity implements OnFlingListener
{
	/**
	 * Intent extra key holding the fully qualified fragment class name that onCreate checks.
	 */
	public static final String NAME = "name";
 
	private boolean mCheckFlingView = false;	
	private BaseFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String name ;
		name = getIntent().getStringExtra(NAME) ;
		
		// Compares the string extra, not the fragment's own class, against the two allowed names.
		if(CMGlobal.getInstance().mLoginUIData.mblogin || 
		   name.equals(CMServiceAndSupportFragment.class.getName()) ||
		   name.equals(CMFindPasswordFragment.class.getName()) ) 
		{	
			if(savedInstanceState == null)
			{
				// Fetched only when savedInstanceState is null, so after recreation fragment stays
				// null and onBackPressed falls through to default handling.
				fragment =  CMGlobal.getInstance().mDetailFragment;
				
				if( fragment.hashCode()!=getIntent().getIntExtra("hash", 0))
				{
					finish();
				}
				else
					getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
			}
			else
			{
				Toast.makeText(this, "DetailActivity no branch ", Toast.LENGTH_LONG).show();
				finish();
			}
		}
		else
			CMGlobal.getInstance().BackToLogin(this);	 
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
			// Applied right after finish so the closing transition slides in from the left and out
			// to the right.
			CMGlobal.overridePendingTransition(this, R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	 
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return false;
	}
	
	@Override
	public void onBackPressed()
	{
		if(fragment == null || !fragment.onBackPressed())
			super.onBackPressed();
	}
}
