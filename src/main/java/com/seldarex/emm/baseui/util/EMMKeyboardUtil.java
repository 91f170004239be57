/*
 * Drives an in-app KeyboardView, the activity's keyboard_view, with three layouts: letters, digits
 * with symbols, and a second symbol page, optionally shuffling which character each key carries.
 * All state is static, so one target EditText and one view are shared. showKeyboard loads the
 * layouts and attaches the listener, onKey edits the target at its cursor, and the mode keys
 * switch layouts, reshuffling the lists and relabelling keys before each switch. Relabelling hands
 * out list entries in key order, so the lists' order decides the layout. It also wraps showing and
 * hiding the system input method.
 */
package com.seldarex.emm.baseui.util;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.seldarex.emm.baseui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 自定义Keyboard
 */
public class EMMKeyboardUtil {

    private static Keyboard mKeyboard;//字母键盘
    private static Keyboard mKeyboard_Symbols1;//键盘1
    private static Keyboard mKeyboard_Symbols2;//键盘2

    private static EditText mEditText;//编辑控件
    private static KeyboardView mKeyboardView;

    /**
     * Holds lowercase codes; resetKey hands entries out in list order to the letter keys, so
     * shuffling this list moves letters around the keyboard.
     */
    private static List<Integer> mAlphabet = new ArrayList<>();//存储字母，此处存大写或者小写
    private static int mStartLetter = (int) 'a';//字母开始值
    private static int mEndLetter = (int) 'z';//字母结束值
    /**
     * Letters in QWERTY row order; with shuffling off, resetKey assigns them in this order.
     */
    private static int[] alphabet = new int[]{'q','w','e','r','t','y','u','i','o','p',
            'a','s','d','f','g','h','j','k','l',
            'z','x','c','v','b','n','m'};

    private static List<Integer> mDigital = new ArrayList<>();//存储数字
    private static List<Integer> mSymbols1 = new ArrayList<>();//存储符号1
    //数字
    private static int mDigStartLetter = (int) '0';//数字开始值
    private static int mDigEndLetter = (int) '9';//数字结束值

    //符号
    private static int[] syms1 = new int[]{'!','"','#','$','%','&','\'','(',')','*','+',',','-','.',
            '/','=','>','?','@'};

    private static List<Integer> mSymbols2 = new ArrayList<>();//存储符号2
    //符号
    private static int[] syms2 = new int[]{':', ';', '<', '[','\\',']','^','_', '`', '{', '|', '}', '~', '¡', '¢', '£', '¤', '¥', '©', '®', '¯', '°', '±', '´', '¿', '×', '÷', '•', '€'};

    /**
     * Checked at each show and layout switch; when true, the lists for the layout about to appear
     * are shuffled first.
     */
    private static boolean isRandomKey = true;//默认随机产生键盘

    static {
        // Fills the lists from the tables: 26 letters, 10 digits from the '0'..'9' range, 19
        // first-page symbols and 29 second-page symbols.
        for (int i=0; i<alphabet.length; i++){
            mAlphabet.add(alphabet[i]);
        }
        for (int i=mDigStartLetter; i<=mDigEndLetter; i++){
            mDigital.add(i);
        }
        for (int i=0; i<syms1.length; i++){
            mSymbols1.add(syms1[i]);
        }
        for (int i=0; i<syms2.length; i++){
            mSymbols2.add(syms2[i]);
        }
    }

    public static void setRandomKey(boolean isRandomKey) {
        EMMKeyboardUtil.isRandomKey = isRandomKey;
        // Turning shuffling off restores table order at once, but keys already shown keep their
        // labels until the next relabel, on show or on a layout switch.
        if(!EMMKeyboardUtil.isRandomKey){
            resetKeyboard();
        }
    }

    private static void init(Activity activity, EditText mEditText) {
        // Yields null if the activity has no keyboard_view. The keyboards are rebuilt from XML on
        // each call, discarding labels and case changes made to earlier ones.
        EMMKeyboardUtil.mKeyboardView = (KeyboardView) activity.findViewById(R.id.keyboard_view);
        EMMKeyboardUtil.mKeyboard = new Keyboard(activity, R.xml.keyboard_alphabet);
        EMMKeyboardUtil.mKeyboard_Symbols1 = new Keyboard(activity, R.xml.keyboard_symbols);
        EMMKeyboardUtil.mKeyboard_Symbols2 = new Keyboard(activity, R.xml.keyboard_symbols_2);

        EMMKeyboardUtil.mEditText = mEditText;
    }

    public static void showKeyboard(Activity activity, EditText mEditText){
        // While the view is visible only the target field changes. Otherwise the keyboards are
        // reloaded from XML and relabelled. If the activity has no keyboard_view, nothing is shown.
        EMMKeyboardUtil.mEditText = mEditText;
        if (!isShowing()){

            // init must run before randomKey, which reads the new letter keyboard's shift state;
            // the view always opens on the letter layout.
            init(activity, mEditText);
            //随机生成键盘按键布局
            if(isRandomKey){
                randomKey();
            }
            resetKey();
            if(mKeyboardView != null){
                mKeyboardView.setVisibility(View.VISIBLE);
                mKeyboardView.setKeyboard(mKeyboard);
                mKeyboardView.setPreviewEnabled(false);
                mKeyboardView.setOnKeyboardActionListener(listener);
            }
        }
    }

    public static void hideKeyboard(){
        if(mKeyboardView != null){
            mKeyboardView.setVisibility(View.GONE);
        }
    }

    public static boolean isShowing(){
        boolean isShowing = false;
        if(mKeyboardView != null && mKeyboardView.getVisibility() == View.VISIBLE){
            isShowing = true;
        }
        return isShowing;
    }

    private static KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onPress(int primaryCode){
        }

        @Override
        public void onRelease(int primaryCode){

        }

        @Override
        public void onKey(int primaryCode, int[] keyCodes){
            Editable editable = mEditText.getText();
            // Edits happen at the selection start; a selected range is not replaced.
            int startIndex = mEditText.getSelectionStart();
            switch (primaryCode){
                case Keyboard.KEYCODE_ALT:
                case Keyboard.KEYCODE_CANCEL:
                    break;
                case Keyboard.KEYCODE_DONE:
                    hideKeyboard();
                    break;
                case -102://切换符号键盘
                    changeSymboardsKeyboard();
                    break;
                case Keyboard.KEYCODE_MODE_CHANGE:
                    changeKeyboard();
                    break;
                case Keyboard.KEYCODE_SHIFT:
                    caseLetter();
                    break;
                case Keyboard.KEYCODE_DELETE://删除
                    // Removes the character before the cursor; at position 0 or on empty text
                    // nothing happens.
                    if(editable != null && editable.length() > 0){
                        if(startIndex > 0){
                            editable.delete(startIndex - 1, startIndex);
                        }
                    }
                    break;
                case 57419:
                    // go left
                    if(startIndex > 0){
                        // setSelection with one index collapses any selection to that point.
                        mEditText.setSelection(startIndex - 1);
                    }
                    break;
                case 57421:
                    // go right
                    if(startIndex < mEditText.length()){
                        mEditText.setSelection(startIndex + 1);
                    }
                    break;
                default:
                    // Every other code is inserted as one char, for example 32 becomes a space.
                    editable.insert(startIndex, Character.toString((char) primaryCode));
                    break;
            }
        }

        @Override
        public void onText(CharSequence text){
        }

        @Override
        public void swipeLeft(){
        }

        @Override
        public void swipeRight(){
        }

        @Override
        public void swipeDown(){
        }

        @Override
        public void swipeUp(){
        }
    };

    /**
     * 打乱 26 个字母存储的顺序
     */
    private static void randomKey(){
        Random random = new Random();
        if(mKeyboard.isShifted()){
            //大写
            for (int i=0; i<mAlphabet.size(); i++){
                int temp = mAlphabet.get(i) - 32;
                // Each index is visited once and swapped with a random index in [0, 26), in place,
                // so the new order stays in mAlphabet until the next shuffle or resetKeyboard.
                int randomNum = random.nextInt(mAlphabet.size());
                mAlphabet.set(i, mAlphabet.get(randomNum));
                mAlphabet.set(randomNum, temp);
            }
        }else{
            //小写
            for (int i=0; i<mAlphabet.size(); i++){
                int temp = mAlphabet.get(i);
                int randomNum = random.nextInt(mAlphabet.size());
                mAlphabet.set(i, mAlphabet.get(randomNum));
                mAlphabet.set(randomNum, temp);
            }
        }

    }

    private static void randomKey(List<Integer> list){
        Random random = new Random();
        // Same in-place swap pass over any list; used for the digit and symbol lists.
        for (int i=0; i<list.size(); i++){
            int temp = list.get(i);
            int randomNum = random.nextInt(list.size());
            list.set(i, list.get(randomNum));
            list.set(randomNum, temp);
        }
    }

    private static void randomDigital(){
        randomKey(mDigital);
    }

    private static void randomSymbols1(){
        randomKey(mSymbols1);
    }

    private static void randomSymbols2(){
        randomKey(mSymbols2);
    }

    /**
     * 更新符号1键盘布局
     */
    private static void resetSym1Key(){
        // Walks keys in layout order. Digit keys take the next mDigital entry, the listed function
        // keys and space (32) keep their codes, and every other key takes the next mSymbols1
        // entry. Digits only go to digit keys and symbols never fall in the digit or function
        // codes, so each key keeps its kind across repeated calls. The layout must hold at most 10
        // digit keys and 19 other keys, or get() throws.
        List<Keyboard.Key> keyList = mKeyboard_Symbols1.getKeys();
        int startDig = 0;
        int startSym = 0;
        for (Keyboard.Key key : keyList){
            if(key.codes[0] >= mDigStartLetter && key.codes[0] <= mDigEndLetter){
                int code = mDigital.get(startDig);
                key.label = Character.toString((char) code);
                key.codes[0] = code;
                startDig++;
            }else if(key.codes[0] == -102 || key.codes[0] == Keyboard.KEYCODE_DELETE
                    || key.codes[0] == 32 || key.codes[0] == Keyboard.KEYCODE_DONE
                    || key.codes[0] == Keyboard.KEYCODE_MODE_CHANGE){
                //功能键保持不变
            }else {
                int code = mSymbols1.get(startSym);
                key.label = Character.toString((char) code);
                key.codes[0] = code;
                startSym++;
            }
        }
    }

    /**
     * 更新符号2键盘布局
     */
    private static void resetSym2Key(){
        // Same walk with one counter: every non-function key takes the next of the 29 mSymbols2
        // entries, so the layout may hold at most 29 such keys.
        List<Keyboard.Key> keyList = mKeyboard_Symbols2.getKeys();
        int start = 0;
        for (Keyboard.Key key : keyList){
            if(key.codes[0] == -102 || key.codes[0] == Keyboard.KEYCODE_DELETE
                    || key.codes[0] == 32 || key.codes[0] == Keyboard.KEYCODE_DONE
                    || key.codes[0] == Keyboard.KEYCODE_MODE_CHANGE){
                //功能键保持不变
            }else {
                int code = mSymbols2.get(start);
                key.label = Character.toString((char) code);
                key.codes[0] = code;
                start++;
            }
        }
    }

    /**
     * 更新26个字母数字键盘
     */
    private static void resetKey() {
        if(mKeyboard != null){
            // Letter keys are found by code in 'a'..'z' or in the range 32 lower ('A' 65 to 'Z'
            // 90). A lowercase key takes the next entry, an uppercase key the entry minus 32, so
            // each key keeps its case while its letter changes; e.g. entry 'q' (113) on an
            // uppercase key gives 'Q' (81). At most 26 letter keys are allowed.
            List<Keyboard.Key> keyList = mKeyboard.getKeys();
            int start = 0;
            for (Keyboard.Key key : keyList){
                if (key.codes[0] >= mStartLetter && key.codes[0] <= mEndLetter) {
                    int code = mAlphabet.get(start);
                    key.label = Character.toString((char) code);
                    key.codes[0] = code;
                    start++;
                }else if(key.codes[0] >= (mStartLetter - 32) && key.codes[0]<= (mEndLetter - 32)){
                    int code = mAlphabet.get(start) - 32;
                    key.label = Character.toString((char) code);
                    key.codes[0] = code;
                    start++;
                }
            }
        }
    }

    /**
     * 字母大小写转换
     */
    private static void caseLetter(){
        // Flips every letter key by 32 in either direction, e.g. 'a' 97 to 'A' 65 and back;
        // setting the keyboard again makes the view show the new labels.
        List<Keyboard.Key> keyList = mKeyboard.getKeys();
        for (Keyboard.Key key : keyList){
            if(key.codes[0] >= mStartLetter && key.codes[0] <= mEndLetter){
                key.codes[0] -= 32;
                key.label = Character.toString((char) key.codes[0]);
            }else if(key.codes[0] >= (mStartLetter - 32) && key.codes[0]<= (mEndLetter - 32)){
                key.codes[0] += 32;
                key.label = Character.toString((char) key.codes[0]);
            }
        }
        mKeyboardView.setKeyboard(mKeyboard);
    }

    private static void changeKeyboard(){
        // From letters, shuffles digits and first symbols and relabels before showing symbol page
        // one; from either symbol page, reshuffles and relabels letters and returns to them.
        if(mKeyboardView.getKeyboard().equals(mKeyboard)){
            if (isRandomKey){
                randomDigital();
                randomSymbols1();
            }
            resetSym1Key();
            mKeyboardView.setKeyboard(mKeyboard_Symbols1);
        }else{
            if (isRandomKey){
                randomKey();
            }
            resetKey();
            mKeyboardView.setKeyboard(mKeyboard);
        }
    }

    private static void changeSymboardsKeyboard(){
        // Toggles between the two symbol pages, reshuffling the page about to appear; on the
        // letter layout it does nothing.
        if(mKeyboardView.getKeyboard().equals(mKeyboard_Symbols1)){
            if(isRandomKey){
                randomSymbols2();
            }
            resetSym2Key();
            mKeyboardView.setKeyboard(mKeyboard_Symbols2);
        }else if(mKeyboardView.getKeyboard().equals(mKeyboard_Symbols2)){
            if (isRandomKey){
                randomDigital();
                randomSymbols1();
            }
            resetSym1Key();
            mKeyboardView.setKeyboard(mKeyboard_Symbols1);
        }
    }

    private static void resetKeyboard(){
        // Empties and refills every list in table order, so the next relabel gives the fixed
        // layout.
        if (mAlphabet == null) {
            mAlphabet = new ArrayList<>();
        }else {
            mAlphabet.clear();
        }
        if (mDigital == null){
            mDigital = new ArrayList<>();
        }else {
            mDigital.clear();
        }
        if (mSymbols1 == null){
            mSymbols1 = new ArrayList<>();
        }else {
            mSymbols1.clear();
        }
        if (mSymbols2 == null){
            mSymbols2 = new ArrayList<>();
        }else {
            mSymbols2.clear();
        }
        for (int i=0; i<alphabet.length; i++){
            mAlphabet.add(alphabet[i]);
        }
        for (int i=mDigStartLetter; i<=mDigEndLetter; i++){
            mDigital.add(i);
        }
        for (int i=0; i<syms1.length; i++){
            mSymbols1.add(syms1[i]);
        }
        for (int i=0; i<syms2.length; i++){
            mSymbols2.add(syms2[i]);
        }
    }

    public static void showSystemKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // showSoftInput acts on the focused view, so focus is requested first.
        if(imm != null){
            view.requestFocus();
            imm.showSoftInput(view, 0);
        }
    }

    public static void hideSystemKeyboard(Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getWindow().peekDecorView();
        // peekDecorView returns null before the window's decor exists, and then nothing is hidden;
        // the decor's token covers whichever view in the window has focus.
        if (null != v && null != imm) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
