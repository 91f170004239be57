// Stand-in for the EMM SDK's callback of the PIN and SSO-token calls.
package com.seldarex.emm.auth.callback;

/**
 * Answers of one EMM call, delivered on the main thread: onStart first, then one of the others.
 */
public interface EmmCallback {

    void onStart();

    void onSuccess(String result);

    void onFailure(int errorCode, String errorMsg);

    void onError(String msg);
}
