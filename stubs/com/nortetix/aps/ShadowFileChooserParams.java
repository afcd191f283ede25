/*
 * Stand-in for the WebView provider, which Robolectric lacks: a shadow of
 * WebChromeClient.FileChooserParams.parseResult that turns a picker result into the Uris that
 * reach the page. RESULT_OK with a data Uri gives that one Uri, with ClipData all its Uris;
 * anything else gives null.
 */
package com.nortetix.aps;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    public static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            return uris;
        }
        return data.getData() == null ? null : new Uri[] {data.getData()};
    }
}
