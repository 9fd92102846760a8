/*
 * Stand-in for the host app engine's page view, which no registry serves: it holds only the
 * Android Context that the page is built on, so that the module can be run outside the engine.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {

    private final Context context;

    public UZWebView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
