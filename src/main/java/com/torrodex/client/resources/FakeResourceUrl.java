/*
 * Wraps a plain java.net.URL as a ResourceUrl that belongs to no pack, so code that expects pack
 * resources can read from any URL. Derived names resolve relative to the wrapped URL, and reads
 * and sizes go straight to it. The overrides map is always one shared empty map.
 */
package com.torrodex.client.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public final class FakeResourceUrl extends ResourceUrl {
    /**
     * Shared by every instance and handed out as is by getOverrides.
     */
    private static final Map<String, String> emptyMap = new HashMap();
    private final URL url;

    public FakeResourceUrl(URL aUrl) {
        // The hash and the DDS flag in ResourceUrl come from "null:" plus the URL path, so a query
        // part never affects them.
        super("null:" + aUrl.getPath());
        this.url = aUrl;
    }

    @Override
    public ResourceUrl derive(String newFilename) {
        try {
            // Resolves newFilename against the wrapped URL, so "b.png" against ".../gfx/a.png"
            // gives ".../gfx/b.png". A malformed result prints the trace and returns null.
            return new FakeResourceUrl(new URL(this.url, newFilename));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public ResourceUrl changeFilePath(String newFilename) {
        try {
            return new FakeResourceUrl(new URL(this.url, newFilename));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public InputStream openStream() throws IOException {
        return this.url.openStream();
    }

    @Override
    public boolean exists() {
        // True when the URL has any path or query text; nothing is fetched to check.
        return this.getFilePath().length() > 0;
    }

    @Override
    public Map<String, String> getOverrides() {
        return emptyMap;
    }

    @Override
    public String getFilePath() {
        return this.url.getFile();
    }

    @Override
    public long getSize() {
        try {
            URLConnection connection = this.url.openConnection();
            try {
                return connection.getContentLength();
            } finally {
                try {
                    connection.getInputStream().close();
                } catch (IOException ignored) {
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1L;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FakeResourceUrl) {
            FakeResourceUrl other = (FakeResourceUrl)o;
            return this.url.equals(other.url);
        }
        return false;
    }

    public String toString() {
        return "null:" + this.url;
    }
}
