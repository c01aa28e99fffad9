/*
 * Stand-in for the framework's Bridge: holds the activity, a WebView and the plugins' config,
 * loads plugins, calls their methods by name as the web app would, passes resume and pause on,
 * and serves the web app from a kept path.
 */
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.json.JSONObject;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    final JSONObject config;
    final BiConsumer<String, JSObject> listener;
    private final List<Plugin> plugins = new ArrayList<>();
    private String serverPath;

    public Bridge(Activity activity, JSONObject config, BiConsumer<String, JSObject> listener) {
        this.activity = activity;
        this.config = config;
        this.listener = listener;
        webView = new WebView(activity);
    }

    public Activity getActivity() {
        return activity;
    }

    public void registerPlugin(Plugin plugin) {
        plugin.bridge = this;
        plugins.add(plugin);
        plugin.load();
    }

    public void callPluginMethod(String methodName, JSObject data, BiConsumer<JSObject, String> settle) throws Exception {
        for (Plugin plugin : plugins) {
            for (Method m : plugin.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.isAnnotationPresent(PluginMethod.class)) {
                    m.invoke(plugin, new PluginCall(data, settle));
                    return;
                }
            }
        }
        settle.accept(null, "method " + methodName + " not implemented");
    }

    public void onResume() {
        plugins.forEach(Plugin::handleOnResume);
    }

    public void onPause() {
        plugins.forEach(Plugin::handleOnPause);
    }

    public void setServerBasePath(String path) {
        serverPath = path;
        webView.reload();
    }

    public void setServerAssetPath(String path) {
        setServerBasePath(path);
    }

    public String getServerBasePath() {
        return serverPath;
    }
}
