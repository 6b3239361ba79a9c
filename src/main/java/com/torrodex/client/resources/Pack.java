/*
 * Base for a resource pack: a named source of files plus a table from resource names to
 * ResourceUrls, built from the pack's mappings file. Resources creates a pack, calls init once,
 * then looks names up with getResource. Subclasses supply raw file access through openStream,
 * getSize and contains. Problems go to the owning Resources through logPackMessage and are not
 * thrown.
 */
package com.torrodex.client.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

abstract class Pack {
    private static final String MAPPING_FILE_URL = "mappings.txt";
    /**
     * Filled only by init. A later line of the mappings file replaces an earlier one with the same
     * name.
     */
    private final Map<String, ResourceUrl> resourceUrls = new HashMap(500);
    private String name;

    Pack(String aName) {
        this.name = aName;
    }

    /**
     * Reads mappings.txt line by line. Each line names a resource and, after the first separator,
     * the file inside this pack that it maps to. Only mappings whose target exists are kept.
     */
    void init(Resources owner) {
        ResourceUrl mappingFileUrl = new PackResourceUrl(this, "mappings.txt");
        if (!mappingFileUrl.exists()) {
            owner.logPackMessage(this, "Mappings file not found.");
        } else {
            BufferedReader br;
            String line;
            try {
                br = new BufferedReader(new InputStreamReader(mappingFileUrl.openStream()));
                line = "";
            } catch (IOException e) {
                owner.logPackMessage(this, "Error while accessing mappings file, see earlier log entry.");
                System.out.println("Error while accessing mappings file in " + this.getName());
                e.printStackTrace();
                // Without a reader nothing can be read, so init stops with an empty table.
                return;
            }

            try {
                while((line = br.readLine()) != null) {
                    line = line.trim();
                    // After trimming, blank lines and lines beginning with "#" or "//" are
                    // skipped; "  # note" trims to "# note" and is ignored.
                    if (line.length() != 0 && !line.startsWith("#") && !line.startsWith("//")) {
                        int eqPos = line.indexOf(61);
                        if (eqPos == -1) {
                            owner.logPackMessage(this, "Malformed entry <" + line + ">");
                        } else {
                            String resourceName = line.substring(0, eqPos).trim();
                            String resourceFilePath = line.substring(eqPos + 1).trim();
                            ResourceUrl url = new PackResourceUrl(this, resourceFilePath);
                            if (!url.exists()) {
                                owner.logPackMessage(this, "Mapping <" + resourceName + "> references missing resource <" + url + ">.");
                            } else {
                                // A name ending in a dot is logged but is still stored.
                                if (resourceName.endsWith(".")) {
                                    owner.logPackMessage(this, "Mapping <" + resourceName + "> is malformed.");
                                }

                                ResourceUrl oldUrl = this.resourceUrls.put(resourceName, url);
                                if (oldUrl != null) {
                                    owner.logPackMessage(this, "Mapping <" + resourceName + "> is duplicated, <" + url + "> overrides <" + oldUrl + ">.");
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Mappings read before the failure stay in the table.
                owner.logPackMessage(this, "Error while reading mappings, see earlier log entry.");
                System.out.println("Error while reading mappings in " + this.getName());
                e.printStackTrace();
            }

            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    ResourceUrl getResource(String resourceName) {
        return this.resourceUrls.get(resourceName);
    }

    String getName() {
        return this.name;
    }

    abstract void close();

    abstract InputStream openStream(String name) throws IOException;

    abstract long getSize(String name);

    abstract boolean contains(String name);
}
