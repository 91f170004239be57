/*
 * Wraps a native exercise object on top of CMWrongQuestion: the constructor hands native code a
 * weak reference to this object, each Get method takes an exercise ID, and finalize releases the
 * native side.
 */
package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

/**
 * An exercise, or the wrong-question book of one exercise, answered through the inherited
 * members.
 */
public class CMExercise extends CMWrongQuestion {
    private static final String TAG = "CMExercise-Java";

    public CMExercise() {
        super(0);
        // The weak reference does not keep this object reachable from native code.
        nativeConstructor(new WeakReference<CMExercise>(this));
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native void GetExerciseQuestion(String exerciseId);//加载练习题
    public native void GetWrongQuestion(String exerciseId);//加载错题
    public native int GetRightCountExcise(String exerciseId);
    public native int GetWrongCountExcise(String exerciseId);

    private native void nativeConstructor(Object weak_ref);
    private native void nativeDestructor();

    private int mJniData = 0;
}
