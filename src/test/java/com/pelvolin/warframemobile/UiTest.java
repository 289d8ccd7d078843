package com.pelvolin.warframemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvolin.engine.Engine;
import com.pelvolin.engine.Host;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs 4, 5, 16 and 18: text input, dialogs, opening elsewhere, the launcher page. */
public class UiTest extends AppTestBase {
    /**
     * Asks Utils for a keyboard with initial text "initial", title "Name" and hint "your name",
     * then brings up the activity that this started. It then advances the main looper by 100 ms so
     * delayed work has run before the test reads the views.
     */
    private static ActivityController<KeyboardActivity> showKeyboard(boolean password, boolean email) throws Exception {
        launch();
        Utils.ShowKeyboard("initial", "Name", "your name", password, email, false, 20);
        // Host.start sets the activity up from the intent and, if it is already finishing, takes
        // it through to destroy.
        ActivityController<KeyboardActivity> keyboard = Host.start(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return keyboard;
    }

    private static EditText editText(KeyboardActivity keyboard) {
        return keyboard.findViewById(R.id.edit_text);
    }

    @Test
    public void typedTextIsSubmittedToTheEngine() throws Exception {
        ActivityController<KeyboardActivity> keyboard = showKeyboard(true, false);
        // Showing the keyboard reports it active to the engine.
        assertEquals(true, engine("setKeyboardActive")[0]);
        EditText edit = editText(keyboard.get());
        assertEquals("initial", edit.getText().toString());
        assertEquals("your name", edit.getHint().toString());
        // The password flag is checked in two places: the text is masked on screen and the input
        // type carries the password variation.
        assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertTrue((edit.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);

        edit.setText("typed");
        // The send action submits the current text "typed", not the initial one, and finishes the
        // activity.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("typed", engine("onKeyboardSubmit")[0]);
        assertTrue(keyboard.get().isFinishing());
        // The engine hears setKeyboardActive(false) and the static flag clears only after the
        // activity is destroyed, not when it starts finishing.
        keyboard.pause().stop().destroy();
        assertEquals(false, engine("setKeyboardActive")[0]);
        assertFalse(KeyboardActivity.isKeyboardActive());
    }

    @Test
    public void backAndTheBackgroundSubmitTheInitialText() throws Exception {
        ActivityController<KeyboardActivity> keyboard = showKeyboard(false, true);
        EditText edit = editText(keyboard.get());
        // With the email flag, the masked variation bits equal the email-address variation.
        assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType() & InputType.TYPE_MASK_VARIATION);
        edit.setText("typed");
        // Back discards the edit: the engine gets "initial" although "typed" is in the field.
        keyboard.get().getOnBackPressedDispatcher().onBackPressed();
        assertEquals("initial", engine("onKeyboardSubmit")[0]);
        assertTrue(keyboard.get().isFinishing());

        keyboard = showKeyboard(false, false);
        editText(keyboard.get()).setText("typed");
        ((View) editText(keyboard.get()).getParent()).performClick();
        assertEquals("initial", engine("onKeyboardSubmit")[0]);

        keyboard = showKeyboard(false, false);
        // HideKeyboard, called from outside the activity, finishes it.
        Utils.HideKeyboard();
        assertTrue(keyboard.get().isFinishing());
    }

    @Test
    public void alertDialogReportsTheChoice() throws Exception {
        launch();
        // "No" becomes the negative button and "Yes" the positive one.
        Utils.ShowAlertDialog("Title", "Message", "No", "Yes");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A press on the positive button reports 1, and the dialog closes.
        assertEquals(1, engine("AlertDialogButtonCallback")[0]);
        assertFalse(dialog.isShowing());
    }

    /** Runs the call on a thread of its own, as the engine does, and waits until it blocks. */
    private static Thread blockingCall(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        // Polls up to 500 times at 10 ms, about five seconds, for the thread to block. If it never
        // does, the assertion below fails the test.
        for (int i = 0; i < 500 && thread.getState() != Thread.State.WAITING; i++)
            Thread.sleep(10);
        assertEquals(Thread.State.WAITING, thread.getState());
        // Runs pending main-looper work so the dialog exists before the test looks it up.
        idle();
        return thread;
    }

    @Test
    public void modalDialogBlocksItsCallerUntilAButton() throws Exception {
        launch();
        Thread caller = blockingCall(() -> Utils.ShowModalDialog("Title", "Body", "No", "Yes", "Later"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The third text, "Later", sits on the neutral button. Pressing it reports 2 and lets the
        // caller return.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        caller.join(5000);
        assertFalse(caller.isAlive());
        assertEquals(2, engine("AlertDialogButtonCallback")[0]);

        // An empty text, never the literal itself, adds no button: its place reports nothing.
        Thread second = blockingCall(() -> Utils.ShowModalDialog("Title", "Body", new String(""), "Yes", new String("")));
        // The calls are cleared so the null check below cannot find the 2 left by the first
        // dialog.
        Engine.calls.clear();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(engine("AlertDialogButtonCallback"));
        // No button released this caller, so it is interrupted to end the thread.
        second.interrupt();
        second.join(5000);
    }

    /**
     * Collects the view and all its descendants, depth first, each parent ahead of its children.
     */
    private static List<View> views(View view) {
        List<View> all = new ArrayList<>();
        all.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.addAll(views(((ViewGroup) view).getChildAt(i)));
        return all;
    }

    @Test
    public void messageBoxReturnsTheButtonThatItsKeyPresses() throws Exception {
        MainActivity main = launch().get();
        // Starts at -2 so that an unset result cannot be mistaken for one the message box returns.
        int[] chosen = {-2};
        // The assertions below show that entry 2 colours the button text and entry 1 the message
        // text.
        int[] colors = {0xFF202020, 0xFFFFFFFF, 0xFF00C000, 0xFF0000C0, 0};
        // With three button texts for two-entry int arrays, the call returns -1 at once and no
        // dialog is shown.
        assertEquals(-1, main.messageboxShowMessageBox(0, "Title", "Quit?",
                new int[] {1, 2}, new int[] {10, 20}, new String[] {"Yes", "No", "Later"}, colors));
        assertNull(ShadowDialog.getLatestDialog());
        Thread caller = blockingCall(() -> chosen[0] = main.messageboxShowMessageBox(0, "Title", "Quit?",
                new int[] {1, 2}, new int[] {10, 20}, new String[] {"Yes", "No"}, colors));
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> views = views(dialog.getWindow().getDecorView());
        Button yes = (Button) views.stream().filter(v -> v instanceof Button && "Yes".contentEquals(((Button) v).getText())).findFirst().get();
        TextView message = (TextView) views.stream().filter(v -> v instanceof TextView && "Quit?".contentEquals(((TextView) v).getText())).findFirst().get();
        assertEquals(colors[2], yes.getCurrentTextColor());
        assertEquals(colors[1], message.getCurrentTextColor());

        // A key press alone leaves the dialog up; the choice is made when the key is released.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        assertTrue(dialog.isShowing());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
        idle();
        caller.join(5000);
        // Escape yields 20, the second value of the fourth argument, and the blocked caller
        // returns it.
        assertEquals(20, chosen[0]);
    }

    @Test
    public void toastUrlsAndSettingsOpenElsewhere() throws Exception {
        launch();
        Utils.Toast("Saved");
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        Utils.OpenWebUrl("https://example.com/news");
        // A plain web URL becomes an implicit VIEW intent with no component set.
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/news"), view.getData());
        assertNull(view.getComponent());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        store.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        Uri market = Uri.parse("market://details?id=com.pelvolin.warframemobile");
        // Once the store activity resolves the market intent, OpenWebUrl targets that activity
        // explicitly.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        Utils.OpenWebUrl(market.toString());
        assertEquals(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"), nextStarted().getComponent());

        Utils.OpenSettings();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
    }

    private static Object launcherNative(WebView web) {
        return shadowOf(web).getJavascriptInterface("LauncherNative");
    }

    private static String request(Object launcherNative, String url) throws Exception {
        Method request = launcherNative.getClass().getMethod("Request", String.class);
        // setAccessible lets the reflective call through even when the bridge's class is not
        // public.
        request.setAccessible(true);
        return (String) request.invoke(launcherNative, url);
    }

    @Test
    public void launcherPageShowsAndAnswersItsScript() throws Exception {
        LauncherDialog dialog = new LauncherDialog(launch().get());
        dialog.show();
        WebView web = dialog.findViewById(R.id.launcherWebView);
        // The dialog loads its page from the app assets and fills the window's width.
        assertEquals("file:///android_asset/Launcher/www/android.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);
        // The WebView stays invisible until the page has finished and 500 ms of main-looper time
        // has passed.
        assertEquals(View.INVISIBLE, web.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, web.getVisibility());

        Object script = launcherNative(web);
        // Request splits a URL into scheme, host, port, path, name and extension, joined with "|".
        // Here the port is 8443, the name is "data.v2" and the extension is "bin", so the split
        // happens at the last dot.
        assertEquals("https|cdn.example.com|8443|/patch/data.v2.bin|data.v2|bin", request(script, "https://cdn.example.com:8443/patch/data.v2.bin"));
        // A URL with no port gives -1. "/.cfg" keeps ".cfg" as the name with an empty extension,
        // so a leading dot does not start an extension.
        assertEquals("game|open|-1|/.cfg|.cfg|", request(script, "game://open/.cfg"));
        String page;
        // The expected text is the asset decoded as UTF-16LE, with "<br/>" after each line.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                app().getAssets().open("Launcher/www/android.html"), StandardCharsets.UTF_16LE))) {
            page = reader.lines().map(line -> line + "<br/>").collect(Collectors.joining());
        }
        assertEquals(page, request(script, "/www/android.html"));
        // A path with no asset behind it gives an empty string.
        assertEquals("", request(script, "/www/missing.txt"));

        // Pausing calls the page's onPause through a javascript: URL.
        dialog.onAppPaused();
        assertEquals("javascript:onPause();", shadowOf(web).getLastLoadedUrl());
        web.loadUrl("about:blank");
        // Once the page is replaced by about:blank, pausing loads nothing new, yet resuming below
        // still loads the onResume call.
        dialog.onAppPaused();
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        dialog.onAppResumed();
        assertEquals("javascript:onResume();", shadowOf(web).getLastLoadedUrl());
    }
}
