/*
 * Stand-in for the host app engine's module call context, which no registry serves: it carries the
 * script's JSON parameters and page view into a jsmethod_ call and keeps the JSON that the module
 * hands back with success, for the caller to read.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;

public class UZModuleContext {

    private final JSONObject params;
    private final UZWebView webView;
    private JSONObject result;

    public UZModuleContext(JSONObject params, UZWebView webView) {
        this.params = params;
        this.webView = webView;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public Context getContext() {
        return webView.getContext();
    }

    public void success(JSONObject json, boolean delete) {
        result = json;
    }

    public JSONObject getResult() {
        return result;
    }
}
