package com.soldenor.mlplayer;

import android.os.Bundle;

/**
 * 岗位课程: the courses assigned to the user's position, the single untabbed list that
 * CMBrowserNewFragment shows for index -2 (CMBrowser.RequestPisitionCourse).
 */
public class CMWorkingFragment extends CMBrowserNewFragment {

	public static BaseFragment newInstance(String title) {
		CMWorkingFragment f = new CMWorkingFragment();
		Bundle bd = new Bundle();
		bd.putInt("index", -2);
		bd.putString("string", title);
		bd.putBoolean("formapplication", true);
		f.setArguments(bd);
		return f;
	}
}
