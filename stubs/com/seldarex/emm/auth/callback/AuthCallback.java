// Stand-in for the EMM SDK's sign-in callback (user/password and SMS-code steps).
package com.seldarex.emm.auth.callback;

/**
 * Answers of one sign-in step, delivered on the main thread: onStart first, then one of the others.
 */
public interface AuthCallback {

    void onStart();

    void onSuccess();

    void onFailure(int errorCode, String errorMsg);

    void onError(String msg);
}
