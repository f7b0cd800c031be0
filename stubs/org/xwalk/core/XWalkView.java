// Stand-in for the Crosswalk web runtime's view, which no registry serves: Android's own web view does the work.
package org.xwalk.core;

import android.content.Context;
import android.webkit.WebView;

public class XWalkView extends WebView {

    public XWalkView(Context context) {
        super(context);
    }

    public void load(String url, String content) {
        if (content == null || content.isEmpty()) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }
}
