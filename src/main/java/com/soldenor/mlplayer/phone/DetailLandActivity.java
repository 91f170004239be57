package com.soldenor.mlplayer.phone;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * DetailActivity for a courseware whose orientation is landscape. CMWmlFragment and
 * CMPDFViewFragment use their landscape layouts when they are shown here.
 */
public class DetailLandActivity extends DetailActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);
	}
}
