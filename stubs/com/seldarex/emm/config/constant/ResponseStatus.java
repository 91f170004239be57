// Stand-in for the EMM SDK's response-code classes (which failure codes mean log in again, verify again, exit).
package com.seldarex.emm.config.constant;

public class ResponseStatus {

    /**
     * The session is gone: back to the login screen (the codes CMPinFragment sends there).
     */
    private static final int[] RELOGIN = {6002, 6003, 6023};
    /**
     * The PIN was not accepted: verify again or set a new PIN.
     */
    private static final int[] REVERIFY = {6028};
    /**
     * No code of these stand-ins ends the app.
     */
    private static final int[] EXIT = {};

    public static boolean isReloginState(int code) {
        return contains(RELOGIN, code);
    }

    public static boolean isReVerifyState(int code) {
        return contains(REVERIFY, code);
    }

    public static boolean isExitState(int code) {
        return contains(EXIT, code);
    }

    private static boolean contains(int[] codes, int code) {
        for (int c : codes) {
            if (c == code) {
                return true;
            }
        }
        return false;
    }
}
