package com.pellaro

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.facebook.internal.FacebookInitProvider
import com.getcapacitor.MessageHandler
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The page's WebView under Robolectric, keeping every script that the bridge sends to the page. */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    val scripts = CopyOnWriteArrayList<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/**
 * The app started under Robolectric (needs @Config(shadows = [PageWebView::class])). A call is sent
 * the way the page's JavaScript sends it: a message to the JavaScript interface that the bridge adds
 * to its WebView. Answers and events are read back from what the bridge sends to the page.
 */
class Page {
    init {
        // The device's WebView, whose version the bridge checks.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "124.0" })
        // Android creates the manifest's providers at start (Facebook's initialises its SDK); Robolectric does not.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.pellaro.FacebookInitProvider")
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val webView = controller.get().bridge.webView
    private val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
    private val scripts = Shadow.extract<PageWebView>(webView).scripts
    private var lastCallbackId = 0

    /** Sends a call and returns its callback id. */
    fun send(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val callbackId = "${++lastCallbackId}"
        handler.postMessage(
            JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options).toString()
        )
        return callbackId
    }

    /** The messages that the bridge has sent to the page, in order. */
    fun messages(): List<JSONObject> = scripts.filter { it.startsWith(FROM_NATIVE) }
        .map { JSONObject(it.removePrefix(FROM_NATIVE).removeSuffix(")")) }

    /** Sends a call and waits for its answer: success with data, or error. */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()): JSONObject {
        val callbackId = send(pluginId, methodName, options)
        return await { messages().firstOrNull { it.getString("callbackId") == callbackId } }
    }

    /** Adds a listener; its events are the data that the bridge sends under its callback id. */
    fun listen(pluginId: String, eventName: String): () -> List<JSONObject> {
        val callbackId = send(pluginId, "addListener", JSONObject().put("eventName", eventName))
        return { messages().filter { it.getString("callbackId") == callbackId }.map { it.getJSONObject("data") } }
    }

    /** Runs the main looper while the plugins' threads work, until found gives a value. */
    fun <T> await(timeoutMillis: Long = 20_000, found: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            found()?.let { return it }
            check(System.currentTimeMillis() < end) { "Nothing came within $timeoutMillis ms" }
            Thread.sleep(10)
        }
    }

    companion object {
        private const val FROM_NATIVE = "window.Capacitor.fromNative("
    }
}
