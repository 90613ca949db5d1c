/*
 * Parses the bundled JSON array anew on every getContents call; nothing is cached, so a changed
 * server setting applies on the next call. The base URL comes from shared preferences, falling
 * back to the bundled string resource. Each entry becomes a TabContent whose package URL is
 * resolved against that base. Read, parse and URL errors all end in one IllegalStateException.
 */
package de.ixlavan.sophia.app;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.content.ContentIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The contents the app offers, listed in res/raw/app_config. Their packages lie on the content
 * server whose base URL is the setting {@link #PREF_CONTENT_SERVER_URL}.
 */
public class AppConfig {

    public static final String PREF_CONTENT_SERVER_URL = "content_server_url";

    /**
     * One immutable entry of the configuration array.
     */
    public static class TabContent {
        private final ContentIdentifier contentIdentifier;
        private final String name;
        private final URL packageUrl;

        TabContent(ContentIdentifier contentIdentifier, String name, URL packageUrl) {
            this.contentIdentifier = contentIdentifier;
            this.name = name;
            this.packageUrl = packageUrl;
        }

        public ContentIdentifier getContentIdentifier() {
            return contentIdentifier;
        }

        public String getName() {
            return name;
        }

        public URL getPackageUrl() {
            return packageUrl;
        }
    }

    public static List<TabContent> getContents(Context context) {
        String server = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_CONTENT_SERVER_URL, context.getString(R.string.content_server_url));
        List<TabContent> contents = new ArrayList<>();
        // Try-with-resources closes the raw resource stream on success and on failure.
        try (InputStream in = context.getResources().openRawResource(R.raw.app_config)) {
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two chunks still decodes correctly.
            while ((read = in.read(buffer)) != -1) {
                json.write(buffer, 0, read);
            }
            JSONArray array = new JSONArray(json.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject content = array.getJSONObject(i);
                // Each entry needs the keys id, version, name and package; a missing key throws
                // JSONException.
                contents.add(new TabContent(
                        new ContentIdentifier(content.getInt("id"), content.getInt("version")),
                        content.getString("name"),
                        new URL(new URL(server), content.getString("package"))));
            }
        } catch (IOException | JSONException e) {
            // MalformedURLException is an IOException, so a bad server setting or package entry
            // also ends up here.
            throw new IllegalStateException("Invalid app configuration", e);
        }
        return contents;
    }
}
