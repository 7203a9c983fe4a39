/*
 * Robolectric tests that drive MyInputMethodService through a real KeyboardView placed in an
 * activity, checking the text each key code leaves in an EditText, the keys on each pad, shift and
 * enter handling, and the sound, vibration and picker side effects. The field initializers build
 * the service, its input view and an activity, and each test calls show to lay out its fields and
 * bind the service to the first one before sending keys. Keys go in either straight through onKey
 * (press) or as touch events on the view (tap). Two shadows record the sound effects played and
 * the picker calls.
 */
package com.lorberex.memojikeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MyInputMethodServiceTest.Sounds.class, MyInputMethodServiceTest.Picker.class})
public class MyInputMethodServiceTest {
    /** Test-only: records the sound effects played. */
    @Implements(AudioManager.class)
    public static class Sounds extends ShadowAudioManager {
        /**
         * Every effect type, in call order, so a test can compare the whole sequence and not only
         * the last call.
         */
        final List<Integer> played = new ArrayList<>();

        @Implementation
        protected void playSoundEffect(int effectType) {
            played.add(effectType);
        }
    }

    /** Test-only: counts the picker's calls. */
    @Implements(InputMethodManager.class)
    public static class Picker extends ShadowInputMethodManager {
        /**
         * Count of picker calls; tests read it through picker().
         */
        int shown;

        @Implementation
        protected void showInputMethodPicker() {
            shown++;
        }
    }

    // JUnit makes a new instance for each test, so every test gets a new service, view and
    // activity, and no pad or shift state carries over between tests.
    private final MyInputMethodService service =
            Robolectric.buildService(MyInputMethodService.class).create().get();
    // The view comes from the service itself, so the keyboard it shows is the one the service
    // switches.
    private final KeyboardView view = (KeyboardView) service.onCreateInputView();
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private final LinearLayout form = new LinearLayout(controller.get());

    // Fields are added before the keyboard view, and the window gets focus before start binds the
    // first field. The array is returned so that a test can write show(field(""))[0].
    private EditText[] show(EditText... fields) {
        for (EditText field : fields) form.addView(field);
        form.addView(view);
        controller.get().setContentView(form);
        controller.windowFocusChanged(true);
        start(fields[0]);
        return fields;
    }

    private void start(EditText field) {
        field.requestFocus();
        EditorInfo info = new EditorInfo();
        // The EditorInfo filled by the field's onCreateInputConnection goes to startInput, so the
        // service sees the ime options and input type the field declared.
        service.onCreateInputMethodInterface().startInput(field.onCreateInputConnection(info), info);
    }

    private EditText field(String text) {
        EditText field = new EditText(controller.get());
        field.setText(text);
        // The cursor is placed at the end, so typed keys append and delete starts from the last
        // character.
        field.setSelection(text.length());
        return field;
    }

    private void press(int... codes) {
        // Each code is sent with a one-element codes array and does not pass through the view, so
        // this also works when no field is bound.
        for (int code : codes) service.onKey(code, new int[] {code});
    }

    // Taps the centre of every key whose first code matches; if no key matches, nothing happens.
    private void tap(int code) {
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            if (key.codes[0] != code) continue;
            // For example, a key at x 0 with width 100 is tapped at x 50.
            int x = key.x + key.width / 2, y = key.y + key.height / 2;
            view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (Keyboard.Key key : view.getKeyboard().getKeys()) codes.add(key.codes[0]);
        return codes;
    }

    @Test
    public void keyboardShowsLetterPadAndSendsItsKeysToTheService() {
        EditText field = show(field(""))[0];
        assertSame(service.keyboard, view.getKeyboard());
        assertEquals(Arrays.asList(-11, -12, -13, -14, -2, -3, -5, -1, -4), codes());
        tap(-12);
        assertEquals("卐", field.getText().toString());
    }

    @Test
    public void symbolKeysTypeTheirTextWithTheCursorAfterIt() {
        EditText field = show(field(""))[0];
        press(-12, -11, 'a');
        // The expected text holds both symbols in press order, then the letter. The cursor is
        // checked against the full UTF-16 length, so surrogate pairs count as two.
        String text = "卐\uD83C\uDFF3\uFE0F\u200D\uD83C\uDF08\u20E0a";
        assertEquals(text, field.getText().toString());
        assertEquals(text.length(), field.getSelectionStart());
    }

    @Test
    public void deleteRemovesTheCharacterBeforeTheCursorOrTheSelection() {
        // The last character is a surrogate pair, and two deletes leave "ab". So one delete
        // removes the whole pair and the next removes "c".
        EditText field = show(field("abc\uD80C\uDC10"))[0];
        press(-1, -1);
        assertEquals("ab", field.getText().toString());
        // When there is a selection, delete removes only the selected range.
        field.setSelection(0, 1);
        press(-1);
        assertEquals("b", field.getText().toString());
    }

    @Test
    public void shiftTogglesTheShiftedState() {
        EditText field = show(field(""))[0];
        press(-2, 'a');
        // Typing a letter does not clear shift, so the first 'a' is upper case and only the second
        // shift press turns it off.
        assertTrue(view.isShifted());
        press(-2, 'a');
        assertFalse(view.isShifted());
        assertEquals("Aa", field.getText().toString());
    }

    @Test
    public void padSwitchSwapsLetterAndNumberPads() {
        EditText field = show(field(""))[0];
        press(-3);
        // Only the first four keys change between pads; the control keys keep their codes and
        // places.
        assertEquals(Arrays.asList(-15, -16, -17, -18, -2, -3, -5, -1, -4), codes());
        tap(-16);
        assertEquals("\uD80C\uDCB8", field.getText().toString());
        press(-3);
        assertEquals(-11, (int) codes().get(0));
    }

    @Test
    public void enterRunsTheFieldsActionOrSendsANewline() {
        EditText first = field(""), second = field(""), notes = field("");
        for (EditText field : new EditText[] {first, second}) {
            field.setSingleLine();
            field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        notes.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        List<Integer> actions = new ArrayList<>();
        // add returns true, so the listener returns false and the event still reaches the field
        // and types the newline.
        notes.setOnKeyListener((v, code, event) -> !actions.add(event.getAction()));
        show(first, second, notes);
        press(-4);
        // On a single-line field with the next action, enter moves focus on and types nothing.
        assertTrue(second.hasFocus());
        start(notes);
        press(-4);
        // The main looper is idled so that queued work runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\n", notes.getText().toString());
        assertEquals(Arrays.asList(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), actions);
    }

    @Test
    public void keyboardSwitchAsksForThePicker() {
        show(field(""));
        press(-5);
        assertEquals(1, picker().shown);
    }

    @Test
    public void everyKeyGivesFeedbackAlsoWithNoFieldConnected() {
        // show is not called, so no field is bound, yet each code must still give one sound.
        press(10, -4, 32, -1, -5);
        Sounds sounds = Shadow.extract(service.getSystemService(Context.AUDIO_SERVICE));
        assertEquals(Arrays.asList(8, 8, 6, 7, 5), sounds.played);
        assertEquals(20, shadowOf((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Even the keyboard-switch code opens no picker while no field is bound.
        assertEquals(0, picker().shown);
    }

    @Test
    public void containsFindsOnlyCharactersInTheArray() {
        assertTrue(service.contains('@', service.exceptedChars));
        assertFalse(service.contains('x', service.exceptedChars));
        assertFalse(service.contains('x', new char[0]));
    }

    private Picker picker() {
        return Shadow.extract(service.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE));
    }
}
