/*
 * Wraps one fixed start URL in a full-screen WebView and builds its whole view tree in code, with
 * no layout file. onCreate stacks the WebView, a centred spinner, a full-screen error panel and a
 * bottom fallback panel in one FrameLayout, then sets up the WebView's clients and calls openPage.
 * The WebViewClient sends links to other apps through external and reports main-frame failures
 * through showError. openPage and showError toggle the same panels, so exactly one of the page and
 * the error panel is shown after either runs. File uploads pass through the chooser field between
 * onShowFileChooser and onActivityResult.
 */
package com.nortetix.aps;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
    private static final String URL = "https://site.example/";
    private WebView web; private ProgressBar progress; private LinearLayout errorPanel; private TextView errorText;
    /**
     * chooser holds at most one pending file-chooser callback, and it must be answered exactly
     * once.
     */
    private ValueCallback<Uri[]> chooser; private final Handler handler=new Handler(Looper.getMainLooper()); private Runnable timeout; private LinearLayout fallbackPanel;

    @Override public void onCreate(Bundle s){super.onCreate(s);
      getWindow().setStatusBarColor(Color.WHITE); getWindow().setNavigationBarColor(Color.WHITE);
      // From API 35, the root is padded by the system-bar and cutout insets, and those insets are
      // then consumed so that child views do not apply them again. The posted requestApplyInsets
      // triggers the first pass once the view is attached.
      FrameLayout r=new FrameLayout(this); r.setBackgroundColor(Color.WHITE); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) { r.setOnApplyWindowInsetsListener((v,i)->{ int m=WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout(); Insets x=i.getInsets(m); v.setPadding(x.left,x.top,x.right,x.bottom); return new WindowInsets.Builder(i).setInsets(m, Insets.NONE).build(); }); r.post(()->r.requestApplyInsets()); }
      web=new WebView(this); r.addView(web,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
      progress=new ProgressBar(this); r.addView(progress,new FrameLayout.LayoutParams(92,92,Gravity.CENTER));
      // Children added later draw on top, so this panel fully covers the WebView when visible.
      errorPanel=buttons(true); errorPanel.setVisibility(View.GONE); r.addView(errorPanel,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
      fallbackPanel=buttons(false); fallbackPanel.setVisibility(View.GONE); r.addView(fallbackPanel,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.BOTTOM)); setContentView(r);
      WebSettings ws=web.getSettings(); ws.setUseWideViewPort(true); ws.setLoadWithOverviewMode(true); ws.setTextZoom(100); ws.setSupportZoom(false); ws.setBuiltInZoomControls(false); ws.setDisplayZoomControls(false); web.setInitialScale(0); ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true); ws.setDatabaseEnabled(true); ws.setLoadsImagesAutomatically(true); ws.setJavaScriptCanOpenWindowsAutomatically(true); ws.setCacheMode(WebSettings.LOAD_DEFAULT); ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web,true);
      // Clear the cache once, on the first run
      if(!getPreferences(MODE_PRIVATE).getBoolean("fresh1",false)) { web.clearCache(true); getPreferences(MODE_PRIVATE).edit().putBoolean("fresh1",true).apply(); }
      web.setWebViewClient(new WebViewClient(){
        // external decides. No scheme stays in the WebView. http/https stays unless the host is
        // one of the three listed messaging hosts. javascript, blob, data and about stay. An
        // intent: URI is parsed, stripped of component and selector, limited to browsable and
        // launched. If no app takes it, a browser_fallback_url that starts with http(s) is loaded,
        // otherwise a toast is shown. Any other scheme, such as tel:123, goes to ACTION_VIEW. Any
        // exception shows a toast and still returns true, so the WebView never loads that link.
        // Only main-frame navigations are checked.
        public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){return r.isForMainFrame()&&external(r.getUrl().toString());}
        // Older overload, with no frame check, so every URL goes through external.
        public boolean shouldOverrideUrlLoading(WebView v,String u){return external(u);}
        public void onPageStarted(WebView v,String u,Bitmap icon){progress.setVisibility(View.VISIBLE);
          Log.i("DpbossOnlineWeb","Start "+u);}
        // Flushing here writes session cookies to disk after each page, so a login survives a
        // process kill.
        public void onPageFinished(WebView v,String u){progress.setVisibility(View.GONE); handler.removeCallbacks(timeout); fallbackPanel.setVisibility(View.GONE); CookieManager.getInstance().flush();
          Log.i("DpbossOnlineWeb","Finished "+u);
      }
        public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame())showError(String.valueOf(e.getDescription()));}
        // Only main-frame statuses of 400 or more show the panel: a 404 image inside the page is
        // ignored, while a top-level 503 shows "HTTP 503".
        public void onReceivedHttpError(WebView v,WebResourceRequest r,WebResourceResponse e){if(r.isForMainFrame()&&e.getStatusCode()>=400)showError("HTTP "+e.getStatusCode());}
        public void onReceivedSslError(WebView v,SslErrorHandler h,SslError e){
          // cancel() aborts the load instead of continuing past the certificate error.
          h.cancel(); showError("SSL certificate error");
        }
      });
      // Any older pending callback is answered with null before it is replaced. Request code 401
      // ties the picker result to onActivityResult. If the picker cannot start, the callback gets
      // null right away so the page does not wait forever. Returning true tells the WebView the
      // app owns the callback.
      web.setWebChromeClient(new WebChromeClient(){ public boolean onConsoleMessage(ConsoleMessage m){ Log.d("DpbossOnlineWeb", "JS: " + m.message()); return true; } public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]>f,FileChooserParams p){ if(chooser!=null)chooser.onReceiveValue(null); chooser=f; try{startActivityForResult(p.createIntent(),401);}catch(Exception e){chooser=null;f.onReceiveValue(null);} return true; }});
      // The page's user agent and cookies are copied onto the request so the server sees the same
      // session. The file name is guessed from the URL, content-disposition and MIME type, and the
      // file is saved to public Downloads. Failures are only logged.
      web.setDownloadListener((u,ua,cd,mt,l)->{try{DownloadManager.Request q=new DownloadManager.Request(Uri.parse(u));q.addRequestHeader("User-Agent",ua);String ck=CookieManager.getInstance().getCookie(u);if(ck!=null)q.addRequestHeader("Cookie",ck);String n=URLUtil.guessFileName(u,cd,mt);q.setTitle(n);q.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);q.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,n);((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(q);}catch(Exception e){Log.e("DpbossOnlineWeb","Download error",e);} });
      openPage();
    }
    // Returns true when the WebView must not load the URL itself
    private boolean external(String s){ try{Uri u=Uri.parse(s);String sc=u.getScheme();if(sc==null)return false;if(sc.equalsIgnoreCase("http")||sc.equalsIgnoreCase("https")){String h=u.getHost();if(h==null||(!h.equalsIgnoreCase("wa.me")&&!h.equalsIgnoreCase("api.whatsapp.com")&&!h.equalsIgnoreCase("chat.whatsapp.com")))return false;}if(sc.equalsIgnoreCase("javascript")||sc.equalsIgnoreCase("blob")||sc.equalsIgnoreCase("data")||sc.equalsIgnoreCase("about"))return false;if(sc.equalsIgnoreCase("intent")){Intent it=Intent.parseUri(s,Intent.URI_INTENT_SCHEME);String fb=it.getStringExtra("browser_fallback_url");it.addCategory(Intent.CATEGORY_BROWSABLE);it.setComponent(null);it.setSelector(null);try{startActivity(it);}catch(ActivityNotFoundException e){if(fb!=null&&(fb.startsWith("https://")||fb.startsWith("http://")))web.loadUrl(fb);else Toast.makeText(this,"Payment app unavailable",Toast.LENGTH_SHORT).show();}return true;}startActivity(new Intent(Intent.ACTION_VIEW,u).addCategory(Intent.CATEGORY_BROWSABLE));return true;}catch(Exception e){Log.e("DpbossOnlineWeb","External link error",e);Toast.makeText(this,"No compatible app",Toast.LENGTH_SHORT).show();return true;}
    }
    /**
     * parseResult turns a cancelled result into null; clearing chooser stops a later result from
     * being delivered twice.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(requestCode==401&&chooser!=null){chooser.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode,data));chooser=null;}}
    /**
     * While the error panel is showing, Back retries the start URL instead of going through
     * history; with no history left, the activity closes as usual.
     */
    @Override public void onBackPressed(){ if(errorPanel.getVisibility()==View.VISIBLE){openPage();}else if(web.canGoBack())web.goBack(); else super.onBackPressed(); }
    @Override protected void onPause(){CookieManager.getInstance().flush();web.onPause();super.onPause();}
    @Override protected void onResume(){super.onResume();web.onResume();}
    /**
     * Pending handler work is removed first, so nothing touches the WebView after destroy().
     */
    @Override protected void onDestroy(){handler.removeCallbacksAndMessages(null);web.destroy();super.onDestroy();}
    /**
     * With full=true it builds the error panel and assigns errorText, which showError writes to,
     * so that panel must be built first. With false it shows a fixed prompt. Both panels have
     * Retry, which calls openPage, and a browser button.
     */
    private LinearLayout buttons(boolean full){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setGravity(Gravity.CENTER); l.setPadding(22,22,22,22); l.setBackgroundColor(Color.WHITE); if(full){errorText=new TextView(this);errorText.setTextColor(Color.BLACK);errorText.setTextSize(16);errorText.setGravity(Gravity.CENTER);l.addView(errorText);}else{TextView s=new TextView(this);s.setText("Page not responding?");s.setGravity(Gravity.CENTER);l.addView(s);} Button r=new Button(this);r.setText("Retry");r.setOnClickListener(v->openPage());l.addView(r); Button b=new Button(this);b.setText("Open in Browser");b.setOnClickListener(v->browser());l.addView(b); return l; }
    /**
     * Always reloads the start URL, not the current page, and replaces any earlier timeout
     * runnable with one that only shows the fallback while the error panel is hidden.
     */
    private void openPage(){errorPanel.setVisibility(View.GONE);fallbackPanel.setVisibility(View.GONE);web.setVisibility(View.VISIBLE);progress.setVisibility(View.VISIBLE);web.loadUrl(URL);if(timeout!=null)handler.removeCallbacks(timeout); timeout=()->{if(errorPanel.getVisibility()!=View.VISIBLE)fallbackPanel.setVisibility(View.VISIBLE);}; handler.postDelayed(timeout,15000); }
    /**
     * runOnUiThread keeps the view changes on the UI thread whichever thread calls this; e.g.
     * "HTTP 503" becomes "Could not load: HTTP 503".
     */
    private void showError(String m){Log.e("DpbossOnlineWeb",m); runOnUiThread(()->{progress.setVisibility(View.GONE);fallbackPanel.setVisibility(View.GONE);errorText.setText("Could not load: "+m);errorPanel.setVisibility(View.VISIBLE);});}
    /**
     * Hands the start URL to any app that handles ACTION_VIEW and shows a toast when none exists.
     */
    private void browser(){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(URL)));}catch(Exception e){Toast.makeText(this,"Browser unavailable",Toast.LENGTH_SHORT).show();}}
}
