/*
 * Starts the app's single screen: a web view that loads the bundled page with a bridge object
 * exposed to its scripts, then starts the update checks.
 */
package org.telbero;

import android.app.Activity;
import android.os.Bundle;

import com.ellatix.kreapub.UpdateManager;

import org.xwalk.core.XWalkView;

public class MainActivity extends Activity {

    public static String PACKAGE_NAME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Refreshed on every create so other code can read the package name statically.
        PACKAGE_NAME = getPackageName();
        XWalkView xWalkWebView = new XWalkView(this);
        setContentView(xWalkWebView);
        xWalkWebView.addJavascriptInterface(new bridge(this, xWalkWebView), "bridge");
        xWalkWebView.load("file:///android_asset/www/index.html", null);
        UpdateManager.start(this);
    }
}
