/*
 * Abstract handle to one resource file that offers reads, existence, size and name derivation. Its
 * hash and DDS detection are fixed from the name given at construction.
 */
package com.torrodex.client.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

public abstract class ResourceUrl {
    private final int hash;
    private boolean isDDSfile;

    ResourceUrl(String name) {
        // hashCode is final and comes from this name, so equal instances must be built from the
        // same name.
        this.hash = name.hashCode();
        String temp = name;
        // The check ignores case, so "sky.DDS" counts.
        this.isDDSfile = temp.toLowerCase(Locale.ROOT).endsWith(".dds");
    }

    public abstract ResourceUrl derive(String newFilename);

    public abstract ResourceUrl changeFilePath(String newFilename);

    public abstract InputStream openStream() throws IOException;

    public abstract boolean exists();

    public abstract String getFilePath();

    public abstract Map<String, String> getOverrides();

    public final boolean isDDS() {
        return this.isDDSfile;
    }

    abstract long getSize();

    public final int hashCode() {
        return this.hash;
    }

    public abstract boolean equals(Object other);

    public abstract String toString();
}
