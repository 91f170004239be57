/*
 * Groups the result codes and callback interfaces shared by the business classes. Classes such as
 * CMSubjectList compare a message's result code with TResult values and deliver events through
 * these listeners from a main-thread Handler.
 */
package com.soldenor.mlplayer.business;

public class IMCommon {
    /**
     * ESuccess is 0 and most errors are negative, while the positive codes 1 to 8 cover network,
     * format and content cases. The list classes treat ESuccessCache (100) as a success that
     * updates data without a finish callback. The constants are compile-time values, so TResult.X
     * needs no IMCommon instance.
     */
    public class TResult {
        public static final int ESuccess = 0;
        public static final int EUnknownError = -1;
        public static final int ENetDisconnect = 1;
        public static final int ENetTimeout = 2;
        public static final int EPartialContent = 3;
        public static final int ENothing = 4;
        public static final int ENotSupportFormat = 5;
        public static final int EUnknownFormat = 6;
        public static final int EProtocolFormatError = 7;
        public static final int ENotSupportOffline = 8;
        public static final int ESuccessCache = 100;
        public static final int EVersionError = -3;
        public static final int EKicked = -4;
        public static final int ESmscode = -5;
        public static final int ECer = -6;
        public static final int EParams = -8;
        public static final int EUserOrPassError = -10;
        public static final int EUserusing = -12;
        public static final int EUserdisabled = -13;
        public static final int EDuplicaterating = -14;
        public static final int EIsGone = -15;
        public static final int EBound = -16;
        public static final int ENoPowerCourse = -17;
        public static final int ESMSSERVIC = -18;
        public static final int EJoinGroupError = -20;
        public static final int ECreateGroupError = -21;
        public static final int EGetGroupListError = -22;
        public static final int EGetGroupInfoError = -23;
        public static final int EApplyGroupError = -24;
        public static final int EGroupInexistence = -26;
        public static final int ENoBingdingPhone = -28;
        public static final int ETimeNotStart = -30;
        public static final int ETimeEnd = -31;
        public static final int EBeCancel = -32;
        public static final int ENotBelong = -33;
        public static final int EOutNum = -34;
        public static final int ESMSPHONENULL = -35;
        public static final int ESameData = -36;
        public static final int EExamQuestionChanged = -41;
        public static final int EBeyondExamCount = -42;
        public static final int ENotCompleteCourse = -43;
        public static final int ENotDAte = -44;
    }
    
    /**
     * OnUpdateDataProgress receives the progress message's arg1, and OnUpdateDataFinish receives
     * the finish message's result code.
     */
    public interface IMUpdateDataListener {
        public void OnUpdateDataProgress(int index);
        public void OnUpdateDataFinish(int errcode);
    }

    public interface IMGetImageListener {
        public void OnFinish(int index, int errcode);
    }
    
    /**
     * OnLogin takes the error code first and the index second, the reverse of
     * IMRatingListener.OnRating and IMGetImageListener.OnFinish.
     */
    public interface IMLoginListener {
        public void OnLogin(int errcode, int index);
        public void OnSMSCode(int errcode);
    }
    
    public interface IMRatingListener {
        public void OnRating(int index, int errcode);
    }

    public interface IMSimpleResultListener {
        public void OnRequestFinish(int errcode);
    }
}
