// Stand-in for the EMM SDK's callback of the captcha (graphic code) request.
package com.seldarex.emm.tools.callback;

/**
 * Answers of a captcha request, delivered on the main thread. onSuccess gets the encoded image.
 */
public interface EMMGraphicCodeCallback {

    void onStart();

    void onSuccess(byte[] image);

    void onFailure(int errorCode, String errorMsg);

    void onError(int errorCode, String errorMsg);
}
