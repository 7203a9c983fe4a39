/*
 * An Android input method that shows a keyboard with a letter layout and turns each key code into
 * an edit on the focused field through the current InputConnection. onCreateInputView must run
 * first, since onKey reads the keyboard and view it creates. onStartInput keeps the field's
 * EditorInfo, which Enter consults to choose between an editor action and a plain Enter key. Each
 * onKey call first vibrates and plays a click, then acts by code: -1 deletes, -2 toggles shift, -3
 * swaps letter and number layouts, -4 is Enter, -5 opens the system keyboard picker, positive
 * codes type a character and -11 to -18 commit fixed strings. The shift flag and current layout
 * persist across calls.
 */
package com.lorberex.memojikeyboard;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public class MyInputMethodService extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
    public KeyboardView keyboardView;
    public Keyboard keyboard;
    public EditorInfo sEditorInfo;

    /**
     * Shift state kept across key presses; it decides whether positive codes are upper-cased and
     * is mirrored onto the layout's shift key.
     */
    boolean upperCase = false;
    /**
     * Starts true because onCreateInputView loads the letter layout; -3 flips it each time it
     * swaps layouts.
     */
    boolean letterPadShown = true;
    /**
     * A set of newline, space and punctuation characters, searched through contains.
     */
    char [] exceptedChars = "\n.@#$_%-+()/*':;!? &\"".toCharArray();

    @Override
    public View onCreateInputView() {
        this.keyboardView = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard_view, null);
        // Matches letterPadShown's starting value of true.
        this.keyboard = new Keyboard(this, R.xml.letterpad);
        this.keyboardView.setKeyboard(this.keyboard);
        this.keyboardView.setOnKeyboardActionListener(this);
        // An empty EditorInfo (imeOptions 0, so Enter falls to the default branch) until input
        // starts on a field; onStartInput then hands on the field's own.
        if (sEditorInfo == null) sEditorInfo = new EditorInfo();
        return this.keyboardView;
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // Replaces the placeholder EditorInfo, so a later Enter reads this field's imeOptions.
        sEditorInfo = attribute;
    }

    /**
     * No per-press behaviour; all feedback and editing happen in onKey.
     */
    @Override
    public void onPress(int i) {
    }

    @Override
    public void onRelease(int i) {
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        System.out.println();
        // Feedback comes before the connection check, so a key still vibrates and clicks when no
        // field is connected.
        playSound(primaryCode);
        InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection != null) {
            switch (primaryCode) {
                case -1:
                    CharSequence selectedText = inputConnection.getSelectedText(0);
                    // With no selection, one character before the cursor is deleted, both halves
                    // of a surrogate pair. With a selection, committing empty text replaces it.
                    if (TextUtils.isEmpty(selectedText)) {
                        CharSequence before = inputConnection.getTextBeforeCursor(2, 0);
                        inputConnection.deleteSurroundingText(before != null && before.length() == 2 && Character.isSurrogatePair(before.charAt(0), before.charAt(1)) ? 2 : 1, 0);
                        return;
                    } else {
                        inputConnection.commitText("", 1);
                        return;
                    }
                case -2:
                    upperCase = !upperCase;
                    // setShifted updates the layout's shift key state, and invalidateAllKeys
                    // redraws the keys so the change shows.
                    keyboard.setShifted(upperCase);
                    this.keyboardView.invalidateAllKeys();
                    return;
                case -3:
                    if (letterPadShown) {
                        // Each swap builds a fresh Keyboard from XML.
                        keyboard = new Keyboard(this, R.xml.numberpad);
                    } else {
                        keyboard = new Keyboard(this, R.xml.letterpad);
                    }
                    letterPadShown = !letterPadShown;
                    this.keyboardView.setKeyboard(this.keyboard);
                    this.keyboardView.setOnKeyboardActionListener(this);
                    return;
                case -4:
                    // action id plus the no-enter-action flag; with the flag set, a plain Enter is sent
                    switch (sEditorInfo.imeOptions & (EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_MASK_ACTION)) {
                        // Example: imeOptions of 3 (search) plus the 0x10000000 no-extract-UI flag
                        // masks to 3, so the search action is performed; actions 6 (done) and 7
                        // (previous), and 0, fall to default.
                        case 2:
                            inputConnection.performEditorAction(2);
                            return;
                        case 3:
                            inputConnection.performEditorAction(3);
                            return;
                        case 4:
                            inputConnection.performEditorAction(4);
                            return;
                        case 5:
                            inputConnection.performEditorAction(5);
                            return;
                        // Sends a full down and up pair, so the field sees one complete Enter
                        // press.
                        default:
                            inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                            inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                            return;
                    }
                case -5:
                    ((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
                    // The picker is shown without ending onKey early, but nothing follows the
                    // outer switch, so the effect is the same as returning.
                    break;
                default:
                    // A positive code types its character, in upper case while shift is on.
                    if (primaryCode > 0) {
                        // Character.toChars splits a code point above 0xFFFF into a surrogate
                        // pair, so such codes commit two chars.
                        inputConnection.commitText(new String(Character.toChars(upperCase ? Character.toUpperCase(primaryCode) : primaryCode)), 1);
                        return;
                    }
                    // Codes -11 to -18 commit their symbols.
                    switch (primaryCode) {
                        // Each case commits its string with the cursor placed after it. Zero and
                        // negative codes not listed, such as -6 to -10, match nothing and commit
                        // no text.
                        case -18:
                            inputConnection.commitText("\uD80C\uDC10", 1);
                            break;
                        case -17:
                            inputConnection.commitText("\u20AF", 1);
                            break;
                        case -16:
                            inputConnection.commitText("\uD80C\uDCB8", 1);
                            break;
                        case -15:
                            inputConnection.commitText("\u20E4", 1);
                            break;
                        case -14:
                            inputConnection.commitText("\u20E0", 1);
                            break;
                        case -13:
                            inputConnection.commitText("\uD83C\uDFF3\uFE0F\u200D\uD83C\uDF08\u20E4", 1);
                            break;
                        case -12:
                            inputConnection.commitText("卐", 1);
                            break;
                        case -11:
                            inputConnection.commitText("\uD83C\uDFF3\uFE0F\u200D\uD83C\uDF08\u20E0", 1);
                            break;

                    }
            }
        }
    }

    /**
     * Linear scan that returns true on the first match and false for an empty array.
     */
    public boolean contains( char target, char [] arr){
        for(int i = 0; i < arr.length ; i++){
            if ( arr[i] == target)
                return true;
        }
        return false;
    }

    public void vibrate( int ms){
        Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        // API 26 and above use a one-shot VibrationEffect at the default amplitude; older releases
        // use the duration-only vibrate call.
        if (Build.VERSION.SDK_INT >= 26) {
            v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(ms);
        }
    }

    /**
     * Every key vibrates for 20 ms. Codes 10 and -4 play FX_KEYPRESS_RETURN (8), 32 plays SPACEBAR
     * (6), -1 plays DELETE (7), and any other code plays STANDARD (5).
     */
    private void playSound(int primaryCode) {
        vibrate(20);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Example: code 32 passes the first test, fails the second and plays 6; code -4 reaches
        // the fallback after the -1 test and plays 8.
        if (primaryCode != 10) {
            if (primaryCode != 32) {
                if (primaryCode == -1) {
                    audioManager.playSoundEffect(7);
                    return;
                }
                if (primaryCode != -4) {
                    audioManager.playSoundEffect(5);
                    return;
                }
                audioManager.playSoundEffect(8);
                return;
            }
            audioManager.playSoundEffect(6);
            return;
        }
        audioManager.playSoundEffect(8);
    }

    /**
     * Strings sent by keys are ignored here; every key's work goes through onKey.
     */
    @Override
    public void onText(CharSequence charSequence) {
    }

    /**
     * Swipe gestures over the keyboard do nothing.
     */
    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
