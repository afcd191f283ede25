/*
 * Drives MainActivity under Robolectric and checks, through the shadows of its WebView, window and
 * system services, how it loads the start URL, reports load failures, sends links to other apps,
 * returns file picks to the page, enqueues downloads and shows a fallback prompt. Each test gets a
 * freshly set-up activity whose content root holds the WebView at index 0, then the spinner, error
 * panel and fallback panel at 1, 2 and 3. Client callbacks are called directly, and delayed work
 * runs only when the main looper is idled forward.
 */
package com.nortetix.aps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String URL = "https://site.example/";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ViewGroup root;
    WebView web;
    WebViewClient client;

    @Before
    public void start() {
        // setup runs create, start and resume, so each test sees the activity after its first
        // load; the WebViewClient comes from the shadow because the tests fire its callbacks by
        // hand.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        client = shadowOf(web).getWebViewClient();
    }

    /**
     * Panels are found by index under the root; in both panels button 1 reloads the start URL and
     * button 2 opens it outside, and the error panel's child 0 holds its message.
     */
    boolean shows(int child) { return root.getChildAt(child).getVisibility() == View.VISIBLE; }
    boolean spinner() { return shows(1); }
    boolean errorPanel() { return shows(2); }
    boolean fallbackPanel() { return shows(3); }
    String errorText() { return ((TextView) ((ViewGroup) root.getChildAt(2)).getChildAt(0)).getText().toString(); }
    void click(int panel, int button) { ((ViewGroup) root.getChildAt(panel)).getChildAt(button).performClick(); }
    /**
     * Later startActivity calls fail when no activity resolves the intent, which is how the tests
     * reach the no-app branches.
     */
    void noApps() { shadowOf(activity.getApplication()).checkActivities(true); }
    String lastLoaded() { return shadowOf(web).getLastLoadedUrl(); }

    /**
     * A GET with a user gesture and no redirect; only the URL and the main-frame flag vary between
     * calls.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    void httpError(String url, boolean mainFrame, int status) {
        client.onReceivedHttpError(web, request(url, mainFrame), new WebResourceResponse("text/html", null, status, "Error", null, null));
    }

    @Test
    public void startLoadsTheSiteAndClearsTheCacheOnlyOnTheFirstRun() {
        assertEquals(URL, lastLoaded());
        assertTrue(spinner());
        assertFalse(errorPanel());
        assertFalse(fallbackPanel());
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertTrue(activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("fresh1", false));
        start();
        assertFalse(shadowOf(web).wasClearCacheCalled());
    }

    @Test
    public void progressAndLifecycle() {
        // A finished page hides the spinner and a new page start shows it again.
        client.onPageFinished(web, URL);
        assertFalse(spinner());
        client.onPageStarted(web, URL, null);
        assertTrue(spinner());
        click(3, 1);
        assertTrue(shadowOf(web).wasOnResumeCalled());
        // Lifecycle calls reach the WebView: pausing the activity pauses it and destroying the
        // activity destroys it.
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        // Idling 16 seconds, which otherwise raises the fallback panel, shows nothing once the
        // activity is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(fallbackPanel());
    }

    @Test
    public void loadErrorsShowOnlyForTheMainFrame() {
        // The 404 is for an image, not the main frame, so the error panel stays hidden.
        httpError(URL + "a.png", false, 404);
        assertFalse(errorPanel());
        // A main-frame network error shows the panel, hides the spinner and puts the error
        // description after the "Could not load: " prefix.
        client.onReceivedError(web, request(URL, true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertTrue(errorPanel());
        assertFalse(spinner());
        assertEquals("Could not load: net::ERR_NAME_NOT_RESOLVED", errorText());
        // Each later error replaces the message; an HTTP status 503 becomes "Could not load: HTTP
        // 503".
        httpError(URL, true, 503);
        assertEquals("Could not load: HTTP 503", errorText());
        // The one-element array lets the anonymous handler record the cancel; with a null SslError
        // the client still cancels and shows a fixed message.
        boolean[] cancelled = {false};
        client.onReceivedSslError(web, new SslErrorHandler() {
            public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals("Could not load: SSL certificate error", errorText());
    }

    @Test
    public void retryAndBack() {
        httpError(URL, true, 500);
        // Loading another page first shows that retry reloads the start URL, not the last URL
        // loaded.
        web.loadUrl(URL + "other");
        click(2, 1);
        assertEquals(URL, lastLoaded());
        assertFalse(errorPanel());
        httpError(URL, true, 500);
        web.loadUrl(URL + "other");
        // While the error panel shows, back acts as retry: it reloads the start URL and hides the
        // panel instead of leaving.
        activity.onBackPressed();
        assertEquals(URL, lastLoaded());
        assertFalse(errorPanel());
        // With no error showing, back steps through WebView history when there is any and
        // otherwise finishes the activity.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openInBrowser() {
        // performClick ignores visibility, so the hidden error panel's button 2 still launches
        // ACTION_VIEW for the start URL.
        click(2, 2);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URL, view.getDataString());
        // When no app can open the URL, the fallback panel's same button shows a toast instead.
        noApps();
        click(3, 2);
        assertEquals("Browser unavailable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkRouting() {
        // Same-site pages, javascript: URLs and relative links stay in the WebView, which the
        // client signals by returning false.
        assertFalse(client.shouldOverrideUrlLoading(web, URL + "page"));
        assertFalse(client.shouldOverrideUrlLoading(web, "javascript:void(0)"));
        assertFalse(client.shouldOverrideUrlLoading(web, "page.html"));
        // Other hosts and schemes go out as ACTION_VIEW with the URL unchanged, and the call
        // returns true.
        for (String url : new String[] {"https://wa.me/123", "tel:123"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // The request overload diverts only main-frame navigations; a subframe load of the same
        // link stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://wa.me/1", false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://wa.me/1", true)));
        // An intent: URL is parsed and launched with its component removed and the BROWSABLE
        // category added, so the named class is not targeted directly.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://pay#Intent;scheme=upi;component=x.y/.Z;end"));
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertNull(launched.getComponent());
        assertTrue(launched.hasCategory(Intent.CATEGORY_BROWSABLE));
        noApps();
        // With no app to handle it, browser_fallback_url is percent-decoded and loaded in the
        // WebView, giving URL + "fb".
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://pay#Intent;scheme=upi;S.browser_fallback_url=https%3A%2F%2Fsite.example%2Ffb;end"));
        assertEquals(URL + "fb", lastLoaded());
        // With no fallback the user gets a payment toast; other schemes no app handles, such as
        // mailto:, get a generic one.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://pay#Intent;scheme=upi;end"));
        assertEquals("Payment app unavailable", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@site.example"));
        assertEquals("No compatible app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileUpload() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>(), third = new ArrayList<>();
        // Opening the chooser claims the callback by returning true and starts the picker for a
        // result with request code 401.
        assertTrue(chrome.onShowFileChooser(web, first::add, params));
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(401, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Uri file = Uri.parse("content://files/1");
        // A second copy of the same result is ignored, so the first callback runs once, with the
        // picked Uri.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, first.size());
        assertArrayEquals(new Uri[] {file}, first.get(0));
        // Opening a chooser while one is pending gives the older callback null at once, so second
        // ends with null and only third waits for the picker.
        chrome.onShowFileChooser(web, second::add, params);
        chrome.onShowFileChooser(web, third::add, params);
        assertEquals(1, second.size());
        assertNull(second.get(0));
        // parseResult returns null for RESULT_CANCELED, so the page's callback gets null.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(1, third.size());
        assertNull(third.get(0));
        // If the picker cannot start, the callback gets null at once rather than staying pending.
        noApps();
        chrome.onShowFileChooser(web, first::add, params);
        assertEquals(2, first.size());
        assertNull(first.get(1));
    }

    @Test
    public void downloadsAreEnqueuedWithTheSessionAndFailuresOnlyLogged() {
        // The enqueued request must carry the cookie for its URL and the user agent passed to the
        // listener as headers, and take its title from the Content-Disposition filename.
        CookieManager.getInstance().setCookie(URL, "sid=7");
        shadowOf(web).getDownloadListener().onDownloadStart(URL + "get?id=1", "TestAgent", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        var request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals("report.pdf", request.getTitle().toString());
        assertTrue(request.getRequestHeaders().contains(android.util.Pair.create("User-Agent", "TestAgent")));
        assertTrue(request.getRequestHeaders().contains(android.util.Pair.create("Cookie", "sid=7")));
        // An ftp URL is not enqueued, and the listener returns without throwing.
        shadowOf(web).getDownloadListener().onDownloadStart("ftp://site.example/f", "TestAgent", null, null, 1);
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void fallbackPromptAppearsOnlyWhileTheStartPageHangs() {
        // If the start page neither finishes nor fails within 16 seconds of looper time, the
        // fallback panel appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(fallbackPanel());
        web.loadUrl(URL + "other");
        // The panel's reload button reloads the start URL, not the current page, and hides the
        // panel.
        click(3, 1);
        assertEquals(URL, lastLoaded());
        assertFalse(fallbackPanel());
        // Once the page finishes, idling past the timeout no longer shows the prompt.
        client.onPageFinished(web, URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(fallbackPanel());
        click(3, 1);
        // After another reload, a main-frame error likewise keeps the prompt from appearing.
        httpError(URL, true, 502);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(fallbackPanel());
    }
}
