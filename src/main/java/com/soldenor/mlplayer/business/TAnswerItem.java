/*
 * Holds one answer record entirely in native code, with Java setters and getters that forward each
 * field. Unlike the other item classes it has no Handler, listener or callback, so it reports
 * nothing asynchronously, and nativeConstructor takes no weak reference.
 */
package com.soldenor.mlplayer.business;

public class TAnswerItem {
    protected int mNativeObj = 0;
    
    /**
     * Each instance creates its native counterpart here, which finalize releases through
     * nativeDestructor.
     */
    public TAnswerItem() {
        super();
        nativeConstructor();
    }
    
    /**
     * Does not create a native counterpart and ignores nNativeObj.
     */
    protected TAnswerItem(int nNativeObj) {
        super();
    }
    protected void finalize() throws Throwable {
        nativeDestructor();
    }
    
    private native void nativeConstructor();
    private native void nativeDestructor();
    
    /**
     * Setters return the native boolean result; answerflag, pv and isliked are passed as int.
     */
    public native boolean SetID(String id);
    public native boolean SetAnswer(String answer);
    public native boolean SetAnswerer_fullname(String answerer_fullname);
    public native boolean SetAnswerer_icon(String answerer_icon);
    public native boolean SetAnswerer_username(String answerer_username);
    public native boolean SetAnswerflag(int answerflag);
    public native boolean SetPV(int pv);
    public native boolean SetIsliked(int isliked);
    public native boolean SetPic_url(String pic_url);
    public native boolean SetThumburl(String thumburl);
    public native boolean SetPubdate(String pubdate);
    public native boolean SetReplyto_fullname(String replyto_fullname);
    public native boolean SetReplyto_icon(String replyto_icon);
    public native boolean SetReplyto_username(String replyto_username);
    
    /**
     * Getters mirror the setters above field for field.
     */
    public native String GetID();
    public native String GetAnswer();
    public native String GetAnswerer_fullname();
    public native String GetAnswerer_icon();
    public native String GetAnswerer_username();
    public native int GetAnswerflag();
    public native int GetPV();
    public native int GetIsliked();
    public native String GetPic_url();
    public native String GetThumburl();
    public native String GetPubdate();
    public native String GetReplyto_fullname();
    public native String GetReplyto_icon();
    public native String GetReplyto_username();
    /**
     * These getters have no matching setters in this class; their values come only from the native
     * side.
     */
    public native String GetReplytoItemFullName();
    public native String GetReplytoItemUserName();
    public native String GetReplytoItemIcon();
    public native String GetAnswerItemID();
    public native String GetAnswerItemThumburl();
    public native String GetAnswerItemPubdate();
    public native String GetAnswerItemIcon();
    public native String GetAnswerItemPicurl();
    public native String GetAnswerItemFullName();
    public native String GetAnswerItemUserName();
    public native String GetAnswerItemAnswer();
}
