/*
 * Shows a text file as HTML-escaped content in a WebView, using the watermark state from the
 * intent. The text comes from a direct file read when sandbox use is disabled, or otherwise from
 * the sandbox file container as UTF-8 bytes. onCreate must find the WebView before loadTextFile,
 * which configures and fills it. onDestroy tears the WebView down and deletes an online file kept
 * in the cache folder.
 */
package com.seldarex.emm.filereader;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.seldarex.emm.baseui.EMMBaseActivity;
import com.seldarex.emm.log.DebugLogger;
import com.seldarex.emm.sandbox.EMMInternalUtil;
import com.seldarex.emm.watermark.thirdpart.EMMWatermarkTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;

public class EMMTxtReaderActivity extends EMMBaseActivity {
    private WebView webView;
    private String filePath;
    private String fileName;
    private boolean disableWatermark;
    private boolean isDisableSandbox = false;
    private boolean isOnlineFile;
    private String watermarkUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emm_activity_read_txt);
        showBackButton();
        findWebView();
        loadTextFile();
        reserved();
    }

    private void reserved() {
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        // Sets a fixed default font size and prefixes the existing user agent string; the three
        // named JavaScript interfaces are then removed from the WebView.
        settings.setDefaultFontSize(20);
        settings.setUserAgentString("JQEMMSafeBrowser " + settings.getUserAgentString());
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
    }

    private void loadTextFile() {
        getIntent().getStringExtra("path");
        getIntent().getStringExtra("name");
        Intent intent = getIntent();
        if (intent != null) {
            filePath = intent.getStringExtra("filePath");
            fileName = intent.getStringExtra("fileName");
            watermarkUser = intent.getStringExtra("watermarkUser");
            isDisableSandbox = intent.getBooleanExtra("isDisableSandbox", false);
            disableWatermark = intent.getBooleanExtra("disableWatermark", false);
            isOnlineFile = intent.getBooleanExtra("isOnlineFile", false);
        }
        setTitle(fileName);
        configureWebView();

        String text = "";
        // With the sandbox disabled, the path is read straight from the file system.
        if (isDisableSandbox) {
            BufferedReader reader = null;
            try {
                StringBuffer sb = new StringBuffer();
                reader = new BufferedReader(new FileReader(filePath));
                while ((text = reader.readLine()) != null) {
                    // Each line is trimmed and rejoined with a newline, so indentation and
                    // trailing spaces are dropped, e.g. "  int x;  " becomes "int x;".
                    sb.append(text.trim()).append('\n');
                }
                // text takes the full content only after the loop ends; if the file cannot be
                // opened, text keeps its empty start value.
                text = sb.toString();

            } catch (Exception e) {
                DebugLogger.log(4, "EMMTxtReaderActivity", "read text file e:" + e.getMessage());
            } finally {
                // Closed in finally so the reader is released on both the success and the failure
                // path.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        } else {
            // Otherwise the whole file is fetched as bytes from this app's sandbox container and
            // decoded as UTF-8.
            byte[] contentBytes = EMMInternalUtil.getFileContainer(getApplicationContext()).getBytes(filePath);
            try {
                text = new String(contentBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                text = "";
                DebugLogger.log(4, "EMMTxtReaderActivity", "get sanbox txt file e:" + e.getMessage());
            }
        }

        if (disableWatermark) {
            EMMWatermarkTools.removeWaterMark(this);
        } else {
            EMMWatermarkTools.createWaterMark(this, watermarkUser);
        }

        // htmlEncode escapes characters such as < and &, so any markup in the file shows as text;
        // a null text is treated as empty.
        webView.loadDataWithBaseURL(null, TextUtils.htmlEncode(text == null ? "" : text), "text/html", "UTF-8", null);
    }

    private void findWebView() {
        webView = (WebView) findViewById(R.id.webview);
    }

    @Override
    protected void onDestroy() {
        // The WebView is cleared and destroyed before super.onDestroy, and the field is nulled so
        // it cannot be used afterwards.
        if (webView != null) {
            webView.clearCache(true);
            webView.setVisibility(View.GONE);
            webView.destroy();
            webView = null;
        }

        ((ViewGroup) getWindow().getDecorView()).removeAllViews();

        super.onDestroy();
        // Only files flagged as online and lying in the download cache folder are deleted.
        if (isOnlineFile && filePath.contains("data/data/" + getPackageName() + "/files/cache/")) {
            DebugLogger.log(2, "EMMTxtReaderActivity", "online file");
            File sourceFile = new File(filePath);
            sourceFile.delete();
        }
    }
}
