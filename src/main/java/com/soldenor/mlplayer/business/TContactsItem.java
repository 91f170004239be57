/*
 * Java handle for a native contact record. Apart from the reserved mNativeObj field it holds no
 * data of its own, and each Get/Set pair is a native call whose setter returns the boolean
 * reported by native code. The public constructor calls nativeConstructor, and finalize calls
 * nativeDestructor when the object is collected.
 */
package com.soldenor.mlplayer.business;

public class TContactsItem {
    public TContactsItem()
    {
    	nativeConstructor();
    }
    
    /**
     * Leaves the native side unset: nativeConstructor is not called and obj is ignored.
     */
    protected TContactsItem(int obj)
    {
    	
    }
    
    private native void nativeConstructor();
    private native void nativeDestructor();
    
    /**
     * Runs on garbage collection, so when the native side is released is decided by the collector,
     * not by the caller.
     */
    protected void finalize() throws Throwable
    {
    	nativeDestructor();
    }
    
    //mNativeObj是保留字段，请不要改变它，它是用来为native反射指定字段的。
    protected int mNativeObj = 0;
    
    public native String GetName();
    public native boolean SetName(String name);
    
    public native String GetJid();
    public native boolean SetJid(String jid);
    
    public native String GetID();
    public native boolean SetID(String id);
    
    /**
     * IsManager crosses as an int, not a boolean, so read it the way native code sets it.
     */
    public native int GetIsManager();
    public native boolean SetIsManager(int ismanager);
    
    public native String GetIcon();
    public native boolean SetIcon(String icon);
    
    public native String GetPosition();
    public native boolean SetPosition(String position);
    
    public native String GetDep();
    public native boolean SetDep(String dep);
    
    public native String GetOrg();
    public native boolean SetOrg(String org);
    
    public native String GetSex();
    public native boolean SetSex(String sex);

    public native String GetPhonenumber();
    public native boolean SetPhonenumber(String number);
    
    public native String GetMobilenumber();
    public native boolean SetMobilenumber(String number);
    
    public native String GetShortnumber();
    public native boolean SetShortnumber(String number);
    
    public native String GetEmail();
    public native boolean SetEmail(String email);
    
    public native String GetJobnumber();
    public native boolean SetJobnumber(String number);
    
    public native String GetFax();
    public native boolean SetFax(String fax);
    
    public native String GetRemark();
    public native boolean SetRemark(String remark);

}
