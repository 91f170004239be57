/*
 * Downloads an app update through CMUpdate, shows its percentage in a progress bar and label, and
 * on success passes the downloaded file to the package installer and closes. The download starts
 * when the update button is pressed, or at once from StartUpdate when the launching intent has
 * bAsk set to false. onCreate calls StartUpdate only when CMGlobal's update URL is empty, while
 * onNewIntent always calls it; onDestroy cancels any running download.
 */
package com.soldenor.mlplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMUpdate;
import com.soldenor.mlplayer.business.IMCommon;

import java.io.File;

public class CMUpdateUI extends BaseActivity implements IMCommon.IMUpdateDataListener
{
	private CMUpdate mUpdate = null;
	private ProgressBar m_pProgress = null;
	private TextView percent = null;
	
	private View.OnClickListener	mUpdateListener = new View.OnClickListener()
	{
	    public void onClick(View v)
	    {
	        Update();
	    }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.update);
		setTitle(R.string.up_title);
		
		percent = (TextView)findViewById(R.id.percent);
		m_pProgress = (ProgressBar)findViewById(R.id.progress);
		// The range is 0 to 100, so the percent from OnUpdateDataProgress can be set directly.
		m_pProgress.setMax(100);
		m_pProgress.setProgress(0);
		findViewById(R.id.update).setOnClickListener(mUpdateListener);
		
		String url = CMGlobal.getInstance().GetUpdateUrl();
		if (url.length()<=0)
			StartUpdate();
	}
	
	@Override
    protected void onDestroy()
    {
		if (mUpdate!=null) {
			mUpdate.Cancel();
			mUpdate = null;
		}
        super.onDestroy();
    }
	
	@Override
	public void finalize()
	{
		if (mUpdate!=null) {
			mUpdate.Cancel();
		   mUpdate = null;
	    }
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// The new intent is stored first, so StartUpdate reads its bAsk extra rather than the old
		// one.
		setIntent(intent);
		StartUpdate();
	}

	// starts the download right away unless the caller asked for confirmation
	private void StartUpdate() {
		// Defaults to true, so an intent without the extra waits for the button.
		boolean bAsk = getIntent().getBooleanExtra("bAsk", true);

		if (!bAsk)
			Update();
	}
	
	private void Update()
	{
		// The same CMUpdate is reused, so a repeated press does not create a second updater.
		if (mUpdate==null)
			mUpdate = new CMUpdate(this);
		if (mUpdate.Update()) {
		}
	}

	public void OnUpdateDataProgress(int nPercent)
	{
		m_pProgress.setProgress(nPercent);
		percent.setText(String.format(getString(R.string.progress), nPercent));
	}

	public void OnUpdateDataFinish(int Result)
	{   
		// Result 0 means success; any other value only shows a toast and leaves the screen open,
		// so the button can be pressed again.
		if (Result==0) {		
			String sPathName = mUpdate.GetPathName();
			Intent in = new Intent(Intent.ACTION_VIEW);
			// The APK MIME type routes the file to the system package installer.
			in.setDataAndType(Uri.fromFile(new File(sPathName)), "application/vnd.android.package-archive");  
            startActivity(in);

            finish();
		} else {
			Toast.makeText(this, getString(R.string.up_failure), Toast.LENGTH_LONG).show();
		}
	}
}
