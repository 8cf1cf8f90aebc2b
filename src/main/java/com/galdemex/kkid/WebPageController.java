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

import java.io.IOException;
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

/**
 * Owns the account web view, routes links, serves file choosing and exposes a JavaScript bridge
 * named "android".
 */
public final class WebPageController
  implements WebPageListener
{
  public boolean isAttached;
  public String baseUrl;
  public WeakReference<Activity> activityRef;
  public FileChooserChromeClient chromeClient;
  public String host;
  public KaleWebView webView;
  /**
   * volatile because onPageStarted writes it on the UI thread and bridge calls read it on another
   * thread.
   */
  private volatile String pageUrl;
  
  public WebPageController(Activity paramActivity)
  {
    if (KaleAppManager.isTest) {
      this.baseUrl = "https://devuc.gamestudio.example/";
    } else {
      this.baseUrl = "https://uc.gamestudio.example/";
    }
    // Takes the host part of the base URL, for example "uc.gamestudio.example"; the bridge and
    // link routing compare against it.
    Object localObject = Pattern.compile("https?://([^/]+)/").matcher(this.baseUrl);
    if (((Matcher)localObject).find()) {
      this.host = ((Matcher)localObject).group(1);
    }
    this.activityRef = new WeakReference(paramActivity);

    this.webView = new KaleWebView(paramActivity);
    this.webView.setClient(this);
    // Enabled settings: JavaScript, DOM storage and file access.
    localObject = this.webView.getSettings();
    ((WebSettings)localObject).setJavaScriptEnabled(true);
    ((WebSettings)localObject).setDomStorageEnabled(true);
    ((WebSettings)localObject).setAllowFileAccess(true);
    localObject = new WebViewClient()
    {
      // Hands non-http(s) schemes and links to other hosts to external apps.
      private boolean handleUrl(String paramAnonymousString)
      {
        // Returning true keeps the web view from loading the URL itself.
        Uri localUri = Uri.parse(paramAnonymousString);
        String str = localUri.getScheme();
        // getScheme is null for a relative URL, which gives a NullPointerException here.
        if (!str.equals("http") && !str.equals("https")) {
          // mailto opens only when an app can handle SENDTO; otherwise the link is silently
          // dropped.
          if (str.toLowerCase().equals("mailto")) {
            Intent localIntent = new Intent("android.intent.action.SENDTO");
            localIntent.setData(localUri);
            if (localIntent.resolveActivity(
                ((Activity) WebPageController.this.activityRef.get()).getPackageManager()) != null) {
              ((Activity) WebPageController.this.activityRef.get()).startActivity(localIntent);
            }
          } else {
            Intent localIntent = new Intent("android.intent.action.VIEW");
            localIntent.setData(localUri);
            // A scheme that no installed app handles drops the link.
            try {
              ((Activity) WebPageController.this.activityRef.get()).startActivity(localIntent);
            } catch (ActivityNotFoundException ignored) {
            }
          }
          return true;
        }
        // Links to any other host open outside the app; only the account host stays in the web
        // view.
        if (!localUri.getHost().equals(WebPageController.this.host)) {
          Intent localIntent = new Intent("android.intent.action.VIEW");
          localIntent.setData(localUri);

          ((Activity) WebPageController.this.activityRef.get()).startActivity(localIntent);
          return true;
        }
        return false;
      }
      
      public final void onPageStarted(WebView paramAnonymousWebView, String paramAnonymousString, Bitmap paramAnonymousBitmap)
      {
        // Records the page being loaded so the bridge can check where calls come from.
        WebPageController.this.pageUrl = paramAnonymousString;
        super.onPageStarted(paramAnonymousWebView, paramAnonymousString, paramAnonymousBitmap);
      }
      
      public final boolean shouldOverrideUrlLoading(WebView paramAnonymousWebView, WebResourceRequest paramAnonymousWebResourceRequest)
      {
        return handleUrl(paramAnonymousWebResourceRequest.getUrl().toString());
      }
      
      // Older overload for API levels before the request-based one; both use the same routing.
      public final boolean shouldOverrideUrlLoading(WebView paramAnonymousWebView, String paramAnonymousString)
      {
        if (handleUrl(paramAnonymousString)) {
          return true;
        }
        return super.shouldOverrideUrlLoading(paramAnonymousWebView, paramAnonymousString);
      }
    };
    this.webView.setWebViewClient((WebViewClient)localObject);
   
    this.chromeClient = new FileChooserChromeClient(paramActivity);
    this.webView.setWebChromeClient(this.chromeClient);
   
    // Methods marked @JavascriptInterface become callable from the page as window.android.
    this.webView.addJavascriptInterface(new JsBridge(), "android");
  }
  
  /**
   * Puts the web view over the activity once and loads the base URL with the route as its hash
   * route.
   */
  public final void showUrl(String paramString)
  {
    if (!this.isAttached) {
      ((Activity) this.activityRef.get()).addContentView(this.webView, new FrameLayout.LayoutParams(-1, -1));
      this.isAttached = true;
    }
    this.webView.loadUrl(this.baseUrl + "#" + paramString);
  }

  /**
   * Detaches the web view and marks it as not attached; safe to call when it has no parent.
   */
  public final void removeWebView()
  {
    if (this.webView.getParent() != null) {
      ((ViewGroup)this.webView.getParent()).removeView(this.webView);
    }
    this.isAttached = false;
  }
  
  /**
   * Answers page file inputs with an image picker and keeps the callback until a result arrives.
   */
  public final class FileChooserChromeClient
    extends WebChromeClient
  {
    public ValueCallback<Uri[]> filePathCallback;
    public FragmentTransaction fragmentTransaction;
    private final Activity activity;
    
    FileChooserChromeClient(Activity paramActivity)
    {
      this.activity = paramActivity;
    }
    
    public final boolean onShowFileChooser(WebView paramWebView, ValueCallback<Uri[]> paramValueCallback, WebChromeClient.FileChooserParams paramFileChooserParams)
    {
      // Only the latest callback is kept; an earlier unanswered one is replaced.
      this.filePathCallback = paramValueCallback;
      Intent localIntent = new Intent("android.intent.action.GET_CONTENT");
      localIntent.addCategory("android.intent.category.OPENABLE");
      localIntent.setType("image/*");
      // A FragmentActivity uses the result dispatcher; other activities use a platform
      // FilePickerFragment.
      if ((this.activity instanceof FragmentActivity))
      {
        ActivityResultDispatcher localDispatcher = new ActivityResultDispatcher((FragmentActivity)WebPageController.this.activityRef.get());
        FileChooserResultCallback localCallback = new FileChooserResultCallback(this);
      
        ActivityResultFragment localFragment = localDispatcher.dispatcherFragment;
        // The callback is stored under the current request code before the launch, and the code is
        // then increased so each pick gets its own key.
        localFragment.callbacks.put(localFragment.requestCode, localCallback);
        localFragment.startActivityForResult(localIntent, localFragment.requestCode);
        localFragment.requestCode++;
      }
      else
      {
        this.fragmentTransaction = this.activity.getFragmentManager().beginTransaction();
        FilePickerFragment localFragment = new FilePickerFragment(new FileChooserFragmentCallback(this));
        this.fragmentTransaction.add(localFragment, "chooseFile");
        // Added to the back stack so Back can remove the picker fragment.
        this.fragmentTransaction.addToBackStack("");
        this.fragmentTransaction.commit();
      }
      // true tells the web view the chooser was handled and the callback will be answered.
      return true;
    }
    
    public final void onCloseWindow(WebView paramWebView)
    {
      super.onCloseWindow(paramWebView);
    }
    
    public final boolean onConsoleMessage(ConsoleMessage paramConsoleMessage)
    {
      return super.onConsoleMessage(paramConsoleMessage);
    }
    
    public final boolean onJsAlert(WebView paramWebView, String paramString1, String paramString2, JsResult paramJsResult)
    {
      // Alerts are confirmed right away, so no dialog is shown.
      paramJsResult.confirm();
      return true;
    }
  }
  
  /**
   * Bridge methods run on a web view background thread, not the UI thread.
   */
  public final class JsBridge
  {
    JsBridge() {}
    
    // The bridge only serves pages from the account host.
    private boolean isPageOnHost()
    {
      String str = WebPageController.this.pageUrl;
      String strHost = WebPageController.this.host;
      if ((str == null) || (strHost == null)) {
        return false;
      }
      Uri localUri = Uri.parse(str);
      String strScheme = localUri.getScheme();
      if (!"http".equalsIgnoreCase(strScheme) && !"https".equalsIgnoreCase(strScheme)) {
        return false;
      }
      return strHost.equalsIgnoreCase(localUri.getHost());
    }
    
    @JavascriptInterface
    public final String encrypt(String paramString)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException
    {
      // Calls from other pages get null.
      if (!isPageOnHost()) {
        return null;
      }
      return KaleAppManager.getInstance().getKaleID().encodeString(paramString);
    }
    
    @JavascriptInterface
    public final String getChannelID()
    {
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
      // Always ends by throwing NullPointerException to the page.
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
    
    /**
     * Logging calls have no host check, so any loaded page can log events.
     */
    @JavascriptInterface
    public final void logEvent(String paramString)
    {
      KaleAnalyticsManager.getInstance().logEvent(paramString);
    }
    
    @JavascriptInterface
    public final void logEventWithProperty(String paramString1, String paramString2, double paramDouble)
    {
      KaleAnalyticsManager.getInstance().logEvent(paramString1, paramString2, paramDouble);
    }
    
    @JavascriptInterface
    public final void logEventWithProperty(String paramString1, String paramString2, float paramFloat)
    {
      KaleAnalyticsManager.getInstance().logEvent(paramString1, paramString2, paramFloat);
    }
    
    @JavascriptInterface
    public final void logEventWithProperty(String paramString1, String paramString2, int paramInt)
    {
      KaleAnalyticsManager.getInstance().logEvent(paramString1, paramString2, paramInt);
    }
    
    @JavascriptInterface
    public final void logEventWithProperty(String paramString1, String paramString2, Boolean paramBoolean)
    {
      KaleAnalyticsManager.getInstance().logEvent(paramString1, paramString2, paramBoolean);
    }
    
    @JavascriptInterface
    public final void logEventWithProperty(String paramString1, String paramString2, String paramString3)
    {
      KaleAnalyticsManager.getInstance().logEvent(paramString1, paramString2, paramString3);
    }
    
    @JavascriptInterface
    public final void onLogined()
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException
    {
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
    
    /**
     * quit and quitApp have no host check.
     */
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
    public final void saveRestTime(int paramInt)
    {
      KaleAppManager.getInstance().getParentSetting();
      throw null;
    }
    
    @JavascriptInterface
    public final void saveSleepTime(String paramString)
    {
      KaleAppManager.getInstance().getParentSetting();
      throw null;
    }
    
    @JavascriptInterface
    public final void saveUseTime(int paramInt)
    {
      KaleAppManager.getInstance().getParentSetting();
      throw null;
    }
    
    @JavascriptInterface
    public final void saveWakeTime(String paramString)
    {
      KaleAppManager.getInstance().getParentSetting();
      throw null;
    }
    
    /**
     * Saves the three values only for pages on the account host.
     */
    @JavascriptInterface
    public final void sendToken(String paramString1, String paramString2, String paramString3)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException
    {
      if (!isPageOnHost()) {
        return;
      }
      KaleAppManager.getInstance().saveData(paramString1, paramString2, paramString3);
    }
    
    @JavascriptInterface
    public final void trace(String paramString)
    {
      Log.d("JSRemote", paramString);
    }
  }
}
