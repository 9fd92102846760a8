/*
 * Stand-in for the host app engine's module base class, which no registry serves: the engine builds
 * each module with its page view and calls the module's public jsmethod_NAME(UZModuleContext) methods.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    public UZModule(UZWebView webView) {
    }
}
