/*
 * Creates a WebView with JavaScript on and the bridge object registered, and loads the plugin once
 * the document is available. The plugin file is resolved through the document to a file URI. Each
 * bridge command is matched to a PluginAction and posted to the main thread. There the hosting
 * activity, cast to PluginActionHandler, gets the action, its value and this module.
 */
package de.ixlavan.sophia.access;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOAttachAccess;

/**
 * Shows the HTML plugin of an attach access: the one named by the {@link #ACCESS_ID} argument,
 * else the container's primary access. The plugin sends commands through the JavaScript object
 * {@link #JAVASCRIPT_INTERFACE}: <code>SOPHiA.command(commandText, value)</code>.
 */
public class AttachAccessModule extends AccessModule {

    private static final String LOG_TAG = "AttachAccessModule";

    public static final String ACCESS_ID = "AttachAccessModule.accessId";

    public static final String JAVASCRIPT_INTERFACE = "SOPHiA";

    /**
     * Each constant holds the exact string the plugin passes as commandText.
     */
    public enum PluginAction {
        LOG("log"),
        NAV_BACK("navBack"),
        NAV_KEYPAD("navKeypad"),
        NAV_SETTINGS("navSettings"),
        SELECT_CONTAINER("selectContainer"),
        SELECT_EXHIBIT("selectExhibit"),
        SELECT_ENTITY("selectEntity");

        public final String commandText;

        PluginAction(String commandText) {
            this.commandText = commandText;
        }

        /** Null for an unknown command. */
        public static PluginAction fromCommandText(String commandText) {
            // A linear scan over the seven values; matching uses equals, so case must match
            // exactly.
            for (PluginAction action : values()) {
                if (action.commandText.equals(commandText)) {
                    return action;
                }
            }
            return null;
        }
    }

    public interface PluginActionHandler {
        void handlePluginAction(AttachAccessModule accessModule, PluginAction pluginAction, String value);
    }

    private WebView webView;

    /**
     * Bound to the main looper so the bridge thread can hand the actions to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered here, before onDocumentAvailable calls loadUrl, so the page loaded there can
        // see the object.
        webView.addJavascriptInterface(new PluginInterface(), JAVASCRIPT_INTERFACE);
        return webView;
    }

    @Override
    protected void onDocumentAvailable(Document document) {
        String accessId = getArguments().getString(ACCESS_ID);
        // Without ACCESS_ID the container's primary access is cast, so it must be an attach access
        // or a ClassCastException follows.
        SACOAttachAccess access = accessId == null ?
                (SACOAttachAccess) getContainer().getPrimaryAccessModule() :
                document.findFirst(SACOAttachAccess.class, "identifier", accessId);
        // getPath yields a File inside the document, which Uri.fromFile turns into a file: URI
        // string.
        webView.loadUrl(Uri.fromFile(document.getPath(access.getPluginFile())).toString());
    }

    /**
     * Called by the plugin on a background thread; the actions reach the activity on the main
     * thread.
     */
    class PluginInterface {
        @JavascriptInterface
        public void command(String commandText, final String value) {
            final PluginAction action = PluginAction.fromCommandText(commandText);
            // Unrecognised commands are logged and dropped without reaching the activity.
            if (action == null) {
                Log.w(LOG_TAG, "Unknown plugin command: " + commandText);
                return;
            }
            // LOG is written to the log here and is still forwarded to the handler like every
            // other action.
            if (action == PluginAction.LOG) {
                Log.i(LOG_TAG, "Plugin: " + value);
            }
            // getActivity is read when the posted task runs, and the cast needs the activity to
            // implement PluginActionHandler.
            mainHandler.post(() -> ((PluginActionHandler) getActivity()).handlePluginAction(AttachAccessModule.this, action, value));
        }
    }
}
