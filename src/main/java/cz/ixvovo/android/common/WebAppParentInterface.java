/*
 * Declares one JavaScript-callable method, taking a URL string, for WebView bridge subclasses.
 */
package cz.ixvovo.android.common;

import android.webkit.JavascriptInterface;

public abstract class WebAppParentInterface {


    @JavascriptInterface
	public abstract String getIconBase64Data(final String url);
}
