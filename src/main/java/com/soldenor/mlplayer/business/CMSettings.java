/*
 * Gives access to settings held in native code: user and session fields, server addresses,
 * playback and display options, messaging account fields, and enterprise defaults. Every getter
 * and setter is a native call. GetInstance lazily creates one shared object, whose constructor
 * calls nativeConstructor. Load, Save, Logout and DeleteCache are native operations that report
 * success as a boolean.
 */
package com.soldenor.mlplayer.business;

public class CMSettings {
    /**
     * Null until the first GetInstance call; after that, every call returns this same object.
     */
    private static CMSettings gCMSettings = null;

    public static CMSettings GetInstance() {
        // Creates the instance on first use only, so nativeConstructor runs once through this
        // path.
        if(gCMSettings == null){
            gCMSettings = new CMSettings();
        }

        return gCMSettings;
    }

    /**
     * Protected, so code outside the package and outside subclasses must obtain the object through
     * GetInstance.
     */
    protected CMSettings() {
        nativeConstructor();
    }

    /**
     * Builds an object without calling nativeConstructor; the argument is not used.
     */
    protected CMSettings(int nativeObj) {
    }

    @Override
    protected void finalize() throws Throwable {
        // While gCMSettings still references the shared instance, that instance is never
        // finalized, so this runs only for objects that have become unreachable.
        nativeDestructor();
    }

    //Attribute
    public native String GetServerUrl();
    public native String GetSID();

    public native String GetUserId();
    public native String GetUserName();
    public native String GetUserPass();
    public native String GetToken();
    public native void SetUserName(String UserName);
    public native void SetUserPass(String pass);
    public native void SetSID(String Sid);
    public native void SetToken(String Token);
    public native void SetUserId(String Id);

    public native String GetCenterServerUrl();
    public native void SetCenterServerUrl(String CenterServerUrl);
    public native void SetServerUrl(String ServerUrl);
    public native boolean GetNewContent();
    public native void SetNewContent(boolean show);

    public native boolean GetAutoLogin();
    public native void SetAutoLogin(boolean autologin);
    public native int GetAPId();
    public native void SetAPId(int apid);

    public native int GetPlayMode();
    public native void SetPlayMode(int mode);

    public native boolean GetShake();
    public native void SetShake(boolean shake);

    public native int GetRotation();

    public native int GetFullScreenMode();
    public native void SetFullScreenMode(int mode);

    //Function
    public native boolean Load();
    /**
     * Overload that takes a settings directory and a cache directory; the other Load takes no
     * arguments.
     */
    public native boolean Load(String SettingDir, String CacheDir);
    public native boolean Save();

    public native boolean Logout();
    /**
     * Separate native entry point from Logout, also returning success as a boolean.
     */
    public native boolean LogoutWithClearSid();

    public native boolean DeleteCache();

    public native String GetXMPPJid();
    public native void SetXMPPJid(String jid);
    public native String GetXMPPManager();
    public native void SetXMPPManager(String manager);
    public native String GetXMPPHostname();
    public native void SetXMPPHostname(String hostname);
    public native String GetXMPPPwd();
    public native void SetXMPPPwd(String pwd);

    public native String GetCer();
    public native void setCer(String cer);

    public native String GetDefautlEnterpriseID();
    public native String GetDefautlEnterpriseTitle();
    public native String GetDefautlEnterpriseSlogan();

    public native String GetCustomer();
    public native void SetCustomer(String customer);

    public native void SetAutoLoadMore(boolean load);
    public native boolean GetAutoLoadMore();

    public native int GetBufTime();
    public native void SetBufTime(int time);

    public native boolean GetSelServer();
    public native void SetSelServer(boolean selserver);

    private native void nativeConstructor();
    private native void nativeDestructor();

    protected int mNativeObj = 0;
}
