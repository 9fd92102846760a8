/*
 * Runs one module method under Robolectric, as the host would: the system property method gives
 * the jsmethod_ suffix, the property params gives its JSON, and the JSON the method hands to
 * success is printed.
 */
package com.dorrobex.mobilePrint;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's part: calls jsmethod_ + the property method with the JSON in the property params. */
@RunWith(RobolectricTestRunner.class)
public class MobilePrintExample {

    @Test
    public void run() throws Exception {
        UZWebView webView = new UZWebView(RuntimeEnvironment.getApplication());
        MobilePrint module = new MobilePrint(webView);
        UZModuleContext context = new UZModuleContext(new JSONObject(System.getProperty("params")), webView);
        // getMethod finds only a public method taking exactly one UZModuleContext, and any
        // exception the method throws arrives wrapped in an InvocationTargetException.
        MobilePrint.class.getMethod("jsmethod_" + System.getProperty("method"), UZModuleContext.class)
                .invoke(module, context);
        // Prints null if the method never called success.
        System.out.println(context.getResult());
    }
}
