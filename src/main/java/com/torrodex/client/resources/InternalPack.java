/*
 * Serves resources from the classpath through Class.getResource, relative to this class's package
 * unless the name starts with a slash. Selection creates it first as the lowest-priority pack, and
 * close has nothing to release.
 */
package com.torrodex.client.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

final class InternalPack extends Pack {
    InternalPack() {
        super("internal");
    }

    void close() {
    }

    InputStream openStream(String aName) throws IOException {
        return InternalPack.class.getResourceAsStream(aName);
    }

    long getSize(String aName) {
        try {
            URL url = InternalPack.class.getResource(aName);
            // A missing resource and a failed connection both give -1.
            if (url == null) {
                return -1;
            }
            URLConnection connection = url.openConnection();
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
            return -1;
        }
    }

    boolean contains(String aName) {
        return InternalPack.class.getResource(aName) != null;
    }
}
