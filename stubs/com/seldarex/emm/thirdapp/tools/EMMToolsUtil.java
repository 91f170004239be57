// Stand-in for the EMM SDK's sign-in tools (user/password with captcha, SMS code, PIN, SSO token); no EMM server.
package com.seldarex.emm.thirdapp.tools;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.seldarex.emm.auth.callback.AuthCallback;
import com.seldarex.emm.auth.callback.EmmCallback;
import com.seldarex.emm.base.util.CommonUtils;
import com.seldarex.emm.load.init.AppInitHelper;
import com.seldarex.emm.log.DebugLogger;
import com.seldarex.emm.pattern.PINManager;
import com.seldarex.emm.sandbox.EMMInternalUtil;
import com.seldarex.emm.tools.callback.EMMGraphicCodeCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

/**
 * A sign-in takes three steps: authByUserName (with the captcha of requestImageCode), then
 * requestPhoneCode and validatePhoneCode. Only then is the user signed in (isLoginEMM) and has an
 * SSO token. There is no SMS gateway: the issued SMS code goes to the log. Every answer comes on
 * the main thread: onStart, then the result.
 */
public class EMMToolsUtil {

    private static final String TAG = "EMMToolsUtil";
    private static final String KEY_USER = "user";

    private static final int ERROR_EMPTY = 6010;
    private static final int ERROR_IMAGE_CODE = 6011;
    private static final int ERROR_PHONE_CODE = 6012;
    private static final int ERROR_NOT_AUTHED = 6013;
    /**
     * A wrong PIN: CMPinFragment shows the message and offers to set a new PIN; the grid stays usable.
     */
    private static final int ERROR_PIN = 6028;

    private static final String CODE_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static volatile String issuedImageCode;
    private static volatile String issuedPhoneCode;
    /**
     * The user whose name and password passed, waiting for the SMS step.
     */
    private static volatile String pendingUser;

    public static void initOpenSDK(Application application) {
        AppInitHelper.init(application);
        DebugLogger.log(4, TAG, "open SDK ready, EMM signed in: " + EMMInternalUtil.isLoginEMM(application));
    }

    /**
     * The captcha issued last and not yet used, or null.
     */
    public static String getIssuedImageCode() {
        return issuedImageCode;
    }

    /**
     * The SMS code issued last and not yet used, or null.
     */
    public static String getIssuedPhoneCode() {
        return issuedPhoneCode;
    }

    /**
     * Issues a new 4-character captcha and answers its picture as PNG bytes.
     */
    public static void requestImageCode(Context context, final EMMGraphicCodeCallback callback) {
        final String code = randomCode(CODE_CHARS, 4);
        issuedImageCode = code;
        final byte[] png = drawCode(code);
        CommonUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                if (png == null) {
                    callback.onError(-1, "验证码生成失败");
                } else {
                    callback.onSuccess(png);
                }
            }
        });
    }

    /**
     * Accepts any non-empty user name and password with the captcha issued last.
     */
    public static void authByUserName(Context context, String userName, String password, String imageCode,
                                      AuthCallback callback) {
        String code = issuedImageCode;
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userName.trim()) || TextUtils.isEmpty(password)) {
            answer(callback, ERROR_EMPTY, "用户名或密码不能为空");
        } else if (code == null || imageCode == null || !code.equalsIgnoreCase(imageCode.trim())) {
            answer(callback, ERROR_IMAGE_CODE, "图形验证码错误");
        } else {
            issuedImageCode = null;
            pendingUser = userName.trim();
            answer(callback, 0, null);
        }
    }

    /**
     * Issues a 6-digit SMS code for the user whose name and password passed.
     */
    public static void requestPhoneCode(Context context, AuthCallback callback) {
        String user = pendingUser;
        if (user == null) {
            answer(callback, ERROR_NOT_AUTHED, "请先使用用户名和密码登录");
            return;
        }
        issuedPhoneCode = randomCode("0123456789", 6);
        DebugLogger.log(4, TAG, "SMS code for " + user + ": " + issuedPhoneCode);
        answer(callback, 0, null);
    }

    /**
     * Accepts the SMS code issued last; the user is then signed in.
     */
    public static void validatePhoneCode(Context context, String phoneCode, AuthCallback callback) {
        String code = issuedPhoneCode;
        String user = pendingUser;
        if (user == null || code == null || phoneCode == null || !code.equals(phoneCode.trim())) {
            answer(callback, ERROR_PHONE_CODE, "短信验证码错误");
            return;
        }
        issuedPhoneCode = null;
        pendingUser = null;
        prefs(context).edit().putString(KEY_USER, user).putBoolean(EMMInternalUtil.KEY_LOGIN_EMM, true).commit();
        answer(callback, 0, null);
    }

    /**
     * Answers JSON: result "0" with useraccount and a fresh token for the signed-in user, else a
     * non-zero result with errordescription.
     */
    public static void getSSOToken(Context context, String appId, final EmmCallback callback) {
        String user = prefs(context).getString(KEY_USER, "");
        final JSONObject json = new JSONObject();
        try {
            if (TextUtils.isEmpty(appId)) {
                json.put("result", "2").put("useraccount", "").put("token", "").put("errordescription", "应用ID为空");
            } else if (!EMMInternalUtil.isLoginEMM(context) || TextUtils.isEmpty(user)) {
                json.put("result", "1").put("useraccount", "").put("token", "").put("errordescription", "未登录EMM");
            } else {
                json.put("result", "0").put("useraccount", user).put("token", randomCode("0123456789abcdef", 32))
                        .put("errordescription", "");
            }
        } catch (Exception e) {
            DebugLogger.log(4, TAG, "getSSOToken", e);
        }
        CommonUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                callback.onSuccess(json.toString());
            }
        });
    }

    public static void setPinPwd(Context context, String pin, EmmCallback callback) {
        if (TextUtils.isEmpty(pin)) {
            answer(callback, ERROR_EMPTY, "手势密码不能为空", null);
        } else if (!PINManager.getInstance(context).setPIN(pin)) {
            answer(callback, 0, null, "手势密码保存失败");
        } else {
            answer(callback, 0, null, null);
        }
    }

    /**
     * Accepts only the PIN that setPinPwd set; onSuccess gets the signed-in user.
     */
    public static void authByPinPwd(Context context, String pin, EmmCallback callback) {
        String stored = PINManager.getInstance(context).getPIN();
        if (TextUtils.isEmpty(stored) || !stored.equals(pin)) {
            answer(callback, ERROR_PIN, "手势密码错误", null);
        } else {
            answer(callback, 0, null, null, prefs(context).getString(KEY_USER, ""));
        }
    }

    public static void removePinPwd(Context context) {
        PINManager.getInstance(context).removePIN();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(EMMInternalUtil.SDK_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * onStart, then onSuccess when failure is null, else onFailure(code, failure).
     */
    private static void answer(final AuthCallback callback, final int code, final String failure) {
        CommonUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                if (failure == null) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(code, failure);
                }
            }
        });
    }

    private static void answer(EmmCallback callback, int code, String failure, String error) {
        answer(callback, code, failure, error, "");
    }

    /**
     * onStart, then onFailure(code, failure), onError(error) or onSuccess(result).
     */
    private static void answer(final EmmCallback callback, final int code, final String failure,
                               final String error, final String result) {
        CommonUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                if (failure != null) {
                    callback.onFailure(code, failure);
                } else if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(result);
                }
            }
        });
    }

    private static String randomCode(String chars, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * The code drawn on a 120x48 picture with a few noise lines, as PNG, or null if encoding fails.
     */
    private static byte[] drawCode(String code) {
        Bitmap bitmap = Bitmap.createBitmap(120, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(235, 240, 245));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(2);
        for (int i = 0; i < 4; i++) {
            paint.setColor(Color.rgb(RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200)));
            canvas.drawLine(RANDOM.nextInt(120), RANDOM.nextInt(48), RANDOM.nextInt(120), RANDOM.nextInt(48), paint);
        }
        paint.setTextSize(32);
        paint.setFakeBoldText(true);
        for (int i = 0; i < code.length(); i++) {
            paint.setColor(Color.rgb(RANDOM.nextInt(120), RANDOM.nextInt(120), RANDOM.nextInt(120)));
            canvas.drawText(String.valueOf(code.charAt(i)), 10 + i * 27, 36 + RANDOM.nextInt(6) - 3, paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return ok ? out.toByteArray() : null;
    }
}
