/*
 * Loads a pack from a jar file and indexes every entry by name once at construction, so lookups,
 * sizes and existence checks need no scan. The JarFile stays open until close.
 */
package com.torrodex.client.resources;

import com.torrodex.client.game.World;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

final class JarPack extends Pack {
    private final String jarVersion;
    private final JarFile jarFile;
    /**
     * Maps entry name to entry; filled once in the constructor.
     */
    private Map<String, JarEntry> entries = new HashMap();

    JarPack(File packFile) throws IOException {
        super(packFile.getName());
        this.jarFile = new JarFile(packFile);
        Manifest manifest = this.jarFile.getManifest();
        if (manifest != null) {
            Attributes atts = manifest.getMainAttributes();
            // getValue gives null when the manifest lacks this attribute; "Unknown" is used only
            // when there is no manifest at all.
            this.jarVersion = atts.getValue("Implementation-Version");
        } else {
            this.jarVersion = "Unknown";
        }

        Enumeration<JarEntry> jarEntries = this.jarFile.entries();

        while(jarEntries.hasMoreElements()) {
            JarEntry jarEntry = jarEntries.nextElement();
            this.entries.put(jarEntry.getName(), jarEntry);
        }

        // For a jar whose name contains "graphics.jar", the entry count and the JarFile's hash
        // code are handed to World.setJarFileStuff.
        if (this.jarFile.getName().contains("graphics.jar")) {
            World.setJarFileStuff(this.jarFile.size(), this.jarFile.hashCode());
        }

    }

    void close() {
        try {
            this.jarFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    InputStream openStream(String name) throws IOException {
        return this.jarFile.getInputStream(this.entries.get(name));
    }

    long getSize(String name) {
        JarEntry entry = this.entries.get(name);
        // Gives -1 for a name not in the jar, otherwise the uncompressed size, which is itself -1
        // when the jar does not record it.
        return entry != null ? entry.getSize() : -1L;
    }

    boolean contains(String name) {
        JarEntry entry = this.entries.get(name);
        return entry != null;
    }

    String getVersion() {
        return this.jarVersion;
    }
}
