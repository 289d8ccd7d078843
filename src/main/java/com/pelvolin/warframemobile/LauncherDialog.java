/*
 * Full-screen dialog that cannot be cancelled by the user. It hosts a WebView that loads a
 * launcher page from the app assets and exposes a JavaScript bridge named LauncherNative. Bridge
 * Request calls split by URI: with a scheme, they are split into parts and answered by native
 * launcherWebViewHandler; without one, the path is read from the Launcher asset folder as UTF-16LE
 * text. onAppPaused and onAppResumed call the page's onPause and onResume, and a flag ensures each
 * transition is sent once. The WebView is made visible 500 ms after the page finishes loading.
 */
package com.pelvolin.warframemobile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

public class LauncherDialog extends Dialog {

    public LauncherDialog(Context context) {
        super(context);
    }

    private WebView webView;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, which is why this precedes
        // setContentView.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().getAttributes().windowAnimations = R.style.LauncherAnimtion;
        // The transparent background removes the default dialog frame colour, so only the layout
        // draws.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(LayoutInflater.from(getContext()).inflate(R.layout.dialog_launcher, null));
        // The window fills the screen in both directions. Set after setContentView, which lays a
        // floating dialog window out to wrap its content.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        showFullScreenWebView();

        // Outside taps and Back cannot dismiss the dialog, so the cancel listener runs only if
        // code calls cancel.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        this.setOnCancelListener (new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The view is detached from its parent before destroy, and the field is nulled so
                // onAppPaused and onAppResumed become no-ops afterwards.
                if(webView != null){
                    ViewGroup viewGroup = (ViewGroup) webView.getParent();
                    viewGroup.removeView(webView);
                    webView.removeAllViews();
                    webView.destroy();
                    webView = null;
                }
            }
        });

        webView = findViewById(R.id.launcherWebView);
        // WebView
        if(webView != null){
            // WebViewSettings
            WebSettings ws = webView.getSettings();
            // JavaScript must be enabled for the page to call the LauncherNative bridge.
            ws.setJavaScriptEnabled (true);
            ws.setUseWideViewPort (true);
            ws.setMediaPlaybackRequiresUserGesture(false);

            // The page reaches this object as window.LauncherNative, and only methods annotated
            // @JavascriptInterface are exposed.
            webView.addJavascriptInterface(new LauncherForJs(getContext()), "LauncherNative");

            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.e("Launcher", "--------------------> onPageFinished");
                    super.onPageFinished(view, url);
                    // show the webview 500ms after the page finished loading
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.setVisibility(View.VISIBLE);
                        }
                    }, 500);
                }
            });
            webView.loadUrl ("file:///android_asset/Launcher/www/android.html");  // set home page
        } else {
            Log.e("Launcher", "--------------------> find webview error!!!!");
        }
    }

    // full screen webview
    private void showFullScreenWebView(){
        // Lets the content draw behind the system bars, hides status and navigation bars, and
        // allows layout into the display cutout on short edges.
        Window window = getWindow();
        View decorView = window.getDecorView();
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // get WindowInsetsControllerCompat
        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(window, decorView);
        // FullScreen Mode: Hide(status bar,phone buttom sliders)
        windowInsetsController.hide(
                WindowInsetsCompat.Type.systemBars() |  // status bar + Bottom NavigationBar
                        WindowInsetsCompat.Type.navigationBars()
        );
        // support notch
        window.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    /**
     * Its returned string goes straight back to the page as the Request result.
     */
    private native String launcherWebViewHandler(String scheme, String host, int nPort,
                                                 String path, String filename, String extension);

    private class LauncherForJs
    {
        Context context;
        LauncherForJs(Context _context)
        {
            context = _context;
        }

        /**
         * Bridge methods run on a WebView background thread, not the UI thread.
         */
        @JavascriptInterface
        public String Request (String url)
        {
            try
            {
                URI uri = new URI(url);
                String scheme = uri.getScheme();
                if(scheme != null)
                {
                    String host = uri.getHost();
                    int    nPort  = uri.getPort();
                    String path = uri.getPath();
                    String filename = new File(uri.getPath()).getName();
                    int dotIndex = filename.lastIndexOf('.');
                    String extension = "";
                    if(dotIndex>0){
                        extension = filename.substring(dotIndex+1);
                        filename = filename.substring(0, dotIndex);
                    }

                    return launcherWebViewHandler(scheme, host, nPort, path, filename, extension);
                }
                else
                {
                    // no scheme: read the file from the Launcher assets
                    try
                    {
                        StringBuilder content = new StringBuilder();
                        // The URL is appended directly, so "/www/t.txt" opens asset
                        // "Launcher/www/t.txt".
                        String assetName = "Launcher" + url;
                        AssetManager assetManager = context.getAssets();
                        InputStream inputStream = assetManager.open(assetName);
                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(inputStream, Charset.forName("UTF-16LE")));

                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            // Line endings are dropped, and every line, including the last, is
                            // followed by one "<br/>" for HTML display.
                            content.append(line).append("<br/>");
                        }
                        bufferedReader.close();

                        return content.toString();
                    }
                    catch (IOException e)
                    {
                        Log.e("launcher", "read file error:" + e.toString());
                        e.printStackTrace();
                    }
                }


            }
            catch (URISyntaxException e)
            {
                e.printStackTrace();
            }
            // URI parse errors and asset read errors both end here.
            return "";
        }
    }

    /**
     * Tracks the last state sent to the page. It starts false, so a resume with no earlier pause
     * sends nothing.
     */
    private boolean paused = false;
    public void onAppPaused()
    {
        if(webView != null && !paused){
            paused = true;
            webView.loadUrl("javascript:onPause();");
        }
    }

    public void onAppResumed()
    {
        if(webView != null && paused){
            paused = false;
            webView.loadUrl("javascript:onResume();");
        }
    }


}
