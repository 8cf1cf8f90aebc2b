/*
 * Hosts the account pages in a KaleWebView laid over an activity and connects native services to
 * them. The constructor picks the test or live base URL and takes its host. It then sets up the
 * view with three parts: a WebViewClient that records each page URL as it starts and keeps only
 * same-host http(s) links inside, a chrome client that routes file choosing through a fragment,
 * and a bridge that scripts see as "android". showUrl attaches the view on first use and loads a
 * hash route; removeWebView detaches it so that the next showUrl attaches it again. Bridge methods
 * that return identifiers or accept tokens first check the recorded page URL against the host.
 */
package com.galdemex.kkid;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.galdemex.analytics.KaleAnalyticsManager;

import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public final class WebPageController
  implements WebPageListener
{
  /**
   * True while the view is added to the activity. showUrl sets it, and removeWebView clears it.
   */
  public boolean isAttached;
  public String baseUrl;
  /**
   * The URL handling, showUrl and the fragment-activity file path all call get(), so they need the
   * activity still alive.
   */
  public WeakReference<Activity> activityRef;
  public FileChooserChromeClient chromeClient;
  /**
   * Host part of baseUrl. handleUrl keeps links to this host inside the view, and isPageOnHost
   * serves only pages on it. If the pattern finds nothing, it stays null and isPageOnHost refuses
   * every call.
   */
  public String host;
  public KaleWebView webView;
  /**
   * Written by onPageStarted on the UI thread and read by bridge methods, which WebView calls on a
   * background thread, hence volatile.
   */
  private volatile String pageUrl;
  
  public WebPageController(Activity activity)
  {
    if (KaleAppManager.isTest) {
      this.baseUrl = "https://devuc.gamestudio.example/";
    } else {
      this.baseUrl = "https://uc.gamestudio.example/";
    }
    Matcher matcher = Pattern.compile("https?://([^/]+)/").matcher(this.baseUrl);
    if (matcher.find()) {
      this.host = matcher.group(1);
    }
    this.activityRef = new WeakReference<>(activity);

    this.webView = new KaleWebView(activity);
    this.webView.setClient(this);
    WebSettings settings = this.webView.getSettings();
    // Without JavaScript, pages could not reach the bridge added at the end of the constructor.
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(true);
    this.webView.setWebViewClient(new WebViewClient()
    {
      // Hands non-http(s) schemes and links to other hosts to external apps.
      private boolean handleUrl(String url)
      {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Any scheme other than exactly http or https leaves the web view. mailto opens a send-to
        // intent only if some app resolves it; every other scheme is tried as a view intent.
        if (!scheme.equals("http") && !scheme.equals("https")) {
          if (scheme.toLowerCase().equals("mailto")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(uri);
            if (intent.resolveActivity(WebPageController.this.activityRef.get().getPackageManager()) != null) {
              WebPageController.this.activityRef.get().startActivity(intent);
            }
          } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            // A scheme that no installed app handles drops the link.
            try {
              WebPageController.this.activityRef.get().startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
          }
          // Returning true stops the web view from loading the URL itself.
          return true;
        }
        // An http(s) link whose host differs from the base URL's host opens through a view intent
        // outside the app.
        if (!uri.getHost().equals(WebPageController.this.host)) {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(uri);

          WebPageController.this.activityRef.get().startActivity(intent);
          return true;
        }
        // A same-host http(s) link returns false, so the web view loads it in place.
        return false;
      }
      
      public final void onPageStarted(WebView view, String url, Bitmap favicon)
      {
        // Recorded as the load begins, so bridge calls are checked against the page now loading
        // rather than the previous one.
        WebPageController.this.pageUrl = url;
        super.onPageStarted(view, url, favicon);
      }
      
      // API 24 and later call this request overload, and older versions call the String overload
      // below. Both go through handleUrl.
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
      {
        return handleUrl(request.getUrl().toString());
      }
      
      public final boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        if (handleUrl(url)) {
          return true;
        }
        // The base class returns false here, so a URL that handleUrl keeps is loaded in the view.
        return super.shouldOverrideUrlLoading(view, url);
      }
    });
   
    // Kept in a field because the file-result callbacks read and clear its filePathCallback.
    this.chromeClient = new FileChooserChromeClient(activity);
    this.webView.setWebChromeClient(this.chromeClient);
   
    // Scripts reach the bridge as window.android, for example android.getDeviceID().
    this.webView.addJavascriptInterface(new JsBridge(), "android");
  }
  
  /**
   * Puts the web view over the activity once and loads the base URL with the route as its hash
   * route.
   */
  public final void showUrl(String route)
  {
    // Adding a view that already has a parent throws, so the view is added only while isAttached
    // is false.
    if (!this.isAttached) {
      this.activityRef.get().addContentView(this.webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      this.isAttached = true;
    }
    // The route follows a hash. For example, route "login" loads baseUrl plus "#login", which is
    // the same base page with a different fragment.
    this.webView.loadUrl(this.baseUrl + "#" + route);
  }

  public final void removeWebView()
  {
    // Detaches only if the view is still in a parent. isAttached is reset either way, so the next
    // showUrl adds the view again.
    if (this.webView.getParent() != null) {
      ((ViewGroup)this.webView.getParent()).removeView(this.webView);
    }
    this.isAttached = false;
  }
  
  /**
   * Keeps the page's pending file callback and starts an image picker for it. The result comes
   * back through FileChooserResultCallback or FilePickerFragment, and each answers the callback
   * and sets it to null.
   */
  public final class FileChooserChromeClient
    extends WebChromeClient
  {
    /**
     * Holds at most one pending chooser. A new onShowFileChooser replaces it, and the result
     * handlers skip it once it is null.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public FragmentTransaction fragmentTransaction;
    private final Activity activity;
    
    FileChooserChromeClient(Activity activity)
    {
      this.activity = activity;
    }
    
    public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
    {
      // Stored first because the answer arrives later, in a result handler that reads the callback
      // from this field.
      this.filePathCallback = filePathCallback;
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/*");
      // The path depends on the activity type. A FragmentActivity uses the shared support result
      // fragment; any other activity gets a framework FilePickerFragment, which starts the picker
      // from its own onCreate.
      if ((this.activity instanceof FragmentActivity))
      {
        ActivityResultDispatcher dispatcher = new ActivityResultDispatcher((FragmentActivity)WebPageController.this.activityRef.get());
        FileChooserResultCallback callback = new FileChooserResultCallback(this);
      
        ActivityResultFragment fragment = dispatcher.dispatcherFragment;
        // Registers this callback under the current request code, starts the picker with that code
        // and then increments it. For example, code n maps to this pick, and the next pick uses n
        // + 1.
        fragment.callbacks.put(fragment.requestCode, callback);
        fragment.startActivityForResult(intent, fragment.requestCode);
        fragment.requestCode++;
      }
      else
      {
        this.fragmentTransaction = this.activity.getFragmentManager().beginTransaction();
        FilePickerFragment fragment = new FilePickerFragment(new FileChooserFragmentCallback(this));
        this.fragmentTransaction.add(fragment, "chooseFile");
        // Putting the fragment on the back stack lets a back press pop it.
        this.fragmentTransaction.addToBackStack("");
        this.fragmentTransaction.commit();
      }
      // Returning true tells WebView that this client takes the chooser and will answer
      // filePathCallback itself.
      return true;
    }
    
    public final void onCloseWindow(WebView view)
    {
      super.onCloseWindow(view);
    }
    
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
      return super.onConsoleMessage(consoleMessage);
    }
    
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
      // Confirms each alert at once without showing a dialog, so page scripts do not wait on
      // alert().
      result.confirm();
      return true;
    }
  }
  
  /**
   * Scripts call these methods on a WebView background thread. The guarded methods decide from
   * pageUrl, which onPageStarted sets.
   */
  public final class JsBridge
  {
    JsBridge() {}
    
    // The bridge only serves pages from the account host.
    private boolean isPageOnHost()
    {
      // Copies both fields to locals so that the checks below all see one consistent pair.
      String url = WebPageController.this.pageUrl;
      String host = WebPageController.this.host;
      if ((url == null) || (host == null)) {
        return false;
      }
      Uri uri = Uri.parse(url);
      String scheme = uri.getScheme();
      // Only http and https pages pass, with case ignored. A file or data page fails even when its
      // host matches.
      if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
        return false;
      }
      return host.equalsIgnoreCase(uri.getHost());
    }
    
    @JavascriptInterface
    public final String encrypt(String data)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException
    {
      // A page off the host gets null instead of an encoded string.
      if (!isPageOnHost()) {
        return null;
      }
      return KaleAppManager.getInstance().getKaleID().encodeString(data);
    }
    
    @JavascriptInterface
    public final String getChannelID()
    {
      // The channel, device, game and user getters give null to off-host pages, in the same way.
      if (!isPageOnHost()) {
        return null;
      }
      return KaleAppManager.getInstance().getChannelID();
    }
    
    @JavascriptInterface
    public final String getDeviceID()
    {
      if (!isPageOnHost()) {
        return null;
      }
      return KaleAppManager.getInstance().getDeviceID();
    }
    
    @JavascriptInterface
    public final String getGameID()
    {
      if (!isPageOnHost()) {
        return null;
      }
      return KaleAppManager.getInstance().getGameID();
    }
    
    @JavascriptInterface
    public final String getRestTime()
    {
      KaleAppManager.getInstance().getParentSetting();
      throw null;
    }
    
    @JavascriptInterface
    public final String getSleepTime()
    {
      KaleAppManager.getInstance().getParentSetting();
      throw null;
    }
    
    @JavascriptInterface
    public final String getUseTime()
    {
      new StringBuilder().append("get use time ");
      KaleAppManager.getInstance().getParentSetting();
      throw null;
    }
    
    @JavascriptInterface
    public final String getUserInfo()
    {
      if (!isPageOnHost()) {
        return null;
      }
      return KaleAppManager.getInstance().getUserInfo();
    }
    
    @JavascriptInterface
    public final String getWakeTime()
    {
      KaleAppManager.getInstance().getParentSetting();
      throw null;
    }
    
    @JavascriptInterface
    public final void logEvent(String event)
    {
      KaleAnalyticsManager.getInstance().logEvent(event);
    }
    
    @JavascriptInterface
    public final void logEventWithProperty(String event, String key, double value)
    {
      KaleAnalyticsManager.getInstance().logEvent(event, key, value);
    }
    
    @JavascriptInterface
    public final void logEventWithProperty(String event, String key, float value)
    {
      KaleAnalyticsManager.getInstance().logEvent(event, key, value);
    }
    
    @JavascriptInterface
    public final void logEventWithProperty(String event, String key, int value)
    {
      KaleAnalyticsManager.getInstance().logEvent(event, key, value);
    }
    
    @JavascriptInterface
    public final void logEventWithProperty(String event, String key, Boolean value)
    {
      KaleAnalyticsManager.getInstance().logEvent(event, key, value);
    }
    
    @JavascriptInterface
    public final void logEventWithProperty(String event, String key, String value)
    {
      KaleAnalyticsManager.getInstance().logEvent(event, key, value);
    }
    
    @JavascriptInterface
    public final void onLogined()
    {
      // Login and parent-verification signals are accepted only from pages on the host, and are
      // dropped silently otherwise.
      if (!isPageOnHost()) {
        return;
      }
      KaleAppManager.getInstance().onLogined();
    }
    
    @JavascriptInterface
    public final void parentVerified()
    {
      if (!isPageOnHost()) {
        return;
      }
      KaleAppManager.getInstance().onParentVerified();
    }
    
    @JavascriptInterface
    public final void quit()
    {
      KaleAppManager.getInstance().onQuit();
    }
    
    @JavascriptInterface
    public final void quitApp()
    {
      KaleAppManager.getInstance().onQuitApp();
    }
    
    @JavascriptInterface
    public final void saveRestTime(int restTime)
    {
      KaleAppManager.getInstance().getParentSetting();
      throw null;
    }
    
    @JavascriptInterface
    public final void saveSleepTime(String sleepTime)
    {
      KaleAppManager.getInstance().getParentSetting();
      throw null;
    }
    
    @JavascriptInterface
    public final void saveUseTime(int useTime)
    {
      KaleAppManager.getInstance().getParentSetting();
      throw null;
    }
    
    @JavascriptInterface
    public final void saveWakeTime(String wakeTime)
    {
      KaleAppManager.getInstance().getParentSetting();
      throw null;
    }
    
    @JavascriptInterface
    public final void sendToken(String jsonStr, String gid, String type)
    {
      // The token JSON, gid and type reach saveData only when the current page is on the host.
      if (!isPageOnHost()) {
        return;
      }
      KaleAppManager.getInstance().saveData(jsonStr, gid, type);
    }
    
    @JavascriptInterface
    public final void trace(String message)
    {
      // Script messages go to logcat at debug level under the tag JSRemote.
      Log.d("JSRemote", message);
    }
  }
}
