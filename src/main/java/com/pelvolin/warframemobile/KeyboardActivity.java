/*
 * Activity for text entry, opened by AppApplication.ShowKeyboard. It reads the request from intent
 * extras, sets up a single-line EditText and raises the soft keyboard. Done or Send submits the
 * typed text, while Back or a background tap submits the initial text unchanged; every path calls
 * AppApplication.NotifyKeyboardSubmit, then hides the keyboard and finishes. Lifecycle callbacks
 * keep three flags and report their OR to native setKeyboardActive. The static instance lets
 * AppApplication.HideKeyboard reach the live activity.
 */
package com.pelvolin.warframemobile;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity that shows the soft keyboard for text input.
 */
public class KeyboardActivity extends AppCompatActivity
{
    /**
     * Set in onCreate and cleared in onDestroy.
     */
    public static KeyboardActivity instance;

    private EditText mEditText;
    /**
     * Set in popupKeyboard and resubmitted by Back or a background tap. It stays null if the
     * intent carried no extras.
     */
    private String mInitialText;
    private boolean mIsStarted = false;
    private boolean mIsFocused = false;
    private boolean mIsForeground = false;

    @Override protected void onPause() {
        super.onPause();
        mIsForeground = false;
        handleLifecycle();
    }

    @Override protected void onResume() {
        super.onResume();
        mIsForeground = true;
        handleLifecycle();
    }

    @Override protected void onStart() {
        super.onStart();
        mIsStarted = true;
        handleLifecycle();
    }

    @Override protected void onStop() {
        super.onStop();
        mIsStarted = false;
        handleLifecycle();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mIsFocused = hasFocus;
        handleLifecycle();
    }

    /**
     * The keyboard counts as active while any flag is true. For example, after onPause with the
     * window still focused it stays active, and only all three false reports inactive.
     */
    private void handleLifecycle(){
        AppApplication.Get().setKeyboardActive(mIsStarted || mIsFocused || mIsForeground);
        Log.i("Evolution.Keyboard", "Lifecycle: started: " + mIsStarted + ", focused: " + mIsFocused + ", foreground: " + mIsForeground);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate, so the static reference exists as early as possible.
        instance = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard);

        mEditText = findViewById(R.id.edit_text);

        initEditText();

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // treat 'Back' as submitting the initial text
                SubmitTextInput(mInitialText);
                HideKeyboard();
            }
        };
        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        instance.getOnBackPressedDispatcher().addCallback(this, callback);

        // Set here as well as in onStart, so native code sees the keyboard as active as soon as
        // creation finishes.
        mIsStarted = true;
        handleLifecycle();

        popupKeyboard();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        mIsStarted = false;
        handleLifecycle();

        instance = null;
    }

    private void initEditText()
    {
        // call the engine when keyboard submmitted
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Masking with IME_MASK_ACTION keeps only the action bits, and both Done and Send
                // count as submit. Returning false leaves other actions to default handling.
                if (((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) ||
                    ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEND))
                {
                    SubmitTextInput(mEditText.getText().toString());
                    HideKeyboard();
                    return true;
                }

                return false;
            }
        });
    }

    private void popupKeyboard()
    {
        if (getIntent() == null)
        {
            Log.i("Evolution.Keyboard", "Unable to popupKeyboard: missing Intent");
            return;
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle == null)
        {
            Log.i("Evolution.Keyboard", "Unable to popupKeyboard: missing Intent data");
            return;
        }

        final String text = bundle.getString("text");
        final String title = bundle.getString("title");
        final String hint = bundle.getString("hint");
        final boolean isHideText = bundle.getBoolean("isHideText");
        final boolean isEmail = bundle.getBoolean("isEmail");
        final boolean isForChat = bundle.getBoolean("isForChat");
        final int inputLimit = bundle.getInt("inputLimit");

        mInitialText = text;

        // The setup runs on the view's message queue 100 ms later, after onCreate has returned.
        mEditText.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // No-extract-UI and no-fullscreen keep the field inline instead of a full-screen
                // editor, and the Send action sets the enter key's action.
                int imeOptions = mEditText.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEND;
                int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        | (isEmail ? InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_TEXT_VARIATION_NORMAL);
                if (isHideText)
                {
                    inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    // Masks typed characters. The non-hidden branch shows the text plainly while
                    // hiding carriage returns.
                    mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                else
                {
                    mEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }

                mEditText.setInputType(inputType);
                mEditText.setMaxLines(1);
                mEditText.setImeOptions(imeOptions);
                mEditText.setText(text);
                mEditText.setHint(hint);
                // Puts the cursor after the prefilled text. This relies on text being non-null.
                mEditText.setSelection(text.length());
                mEditText.requestFocus();

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // showSoftInput acts on a focused view, which is why requestFocus comes first.
                imm.showSoftInput(mEditText, 0);
            }
        }, 100);
    }

    private void SubmitTextInput(String textInput)
    {
        AppApplication.Get().NotifyKeyboardSubmit(textInput);
    }

    public void HideKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // finish leads to onDestroy, which reports inactive and clears instance.
        inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        finish();
    }

    /**
     * Public with a single View parameter, the signature an XML onClick handler needs.
     */
    public void onBackgroundClicked(View view)
    {
        // treat the click as a Submit
        SubmitTextInput(mInitialText);
        HideKeyboard();
    }

    /**
     * True from onCreate until onDestroy.
     */
    public static boolean isKeyboardActive()
	{
		return instance != null;
	}
}
