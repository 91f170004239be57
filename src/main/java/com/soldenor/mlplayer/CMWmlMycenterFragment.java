package com.soldenor.mlplayer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvoza.app.elearning.R;

/**
 * Shows a page of my centre (my detail, with my ranking behind the right button) or a survey
 * result in a WebView. The URLs come already formatted with the session id.
 */
public class CMWmlMycenterFragment extends BaseFragment {

	private WebView webview = null;
	private String sUrl = "";
	private String sUrlp = "";
	private boolean bShowRank = false;

	/**
	 * sUrl is my detail page, sUrlp my ranking page.
	 */
	public static CMWmlMycenterFragment newInstance(String sUrl, String sUrlp) {
		CMWmlMycenterFragment f = new CMWmlMycenterFragment();
		Bundle bd = new Bundle();
		bd.putString("sUrl", sUrl);
		bd.putString("sUrlp", sUrlp);
		f.setArguments(bd);
		return f;
	}

	/**
	 * A single page, titled sTitle. sId names the item the page belongs to and may be empty.
	 */
	public static CMWmlMycenterFragment newInstance(String sId, String sUrl, String sTitle) {
		CMWmlMycenterFragment f = new CMWmlMycenterFragment();
		Bundle bd = new Bundle();
		bd.putString("sId", sId);
		bd.putString("sUrl", sUrl);
		bd.putString("sTitle", sTitle);
		f.setArguments(bd);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wmlparse, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLeftBack();
		Bundle bd = getArguments();
		sUrl = bd.getString("sUrl", "");
		sUrlp = bd.getString("sUrlp", "");
		String sTitle = bd.getString("sTitle");
		if (sTitle == null || sTitle.length() == 0) {
			setTitle(R.string.mtitle);
		} else {
			setTitle(sTitle);
		}
		hideView(R.id.wmbutton);
		hideView(R.id.commitrepaly);

		webview = (WebView) getView().findViewById(com.emm.sdk.R.id.webview);
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				startWait();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				cancelWait();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		// The ranking page, when given, is reached through the right button, which then leads
		// back to the detail page.
		if (sUrlp.length() == 0) {
			setRightNaviNone();
		} else {
			setRightNaviTxt(getString(R.string.ranking));
			setRightOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bShowRank = !bShowRank;
					setRightNaviTxt(getString(bShowRank ? R.string.mtitle : R.string.ranking));
					webview.loadUrl(bShowRank ? sUrlp : sUrl);
				}
			});
		}
		webview.loadUrl(sUrl);
	}

	private void hideView(int id) {
		View v = getView().findViewById(id);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onBackPressed() {
		if (webview != null && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	public void onDestroyView() {
		if (webview != null) {
			webview.stopLoading();
			webview = null;
		}
		super.onDestroyView();
	}
}
