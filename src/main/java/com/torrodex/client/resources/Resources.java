/*
 * Resolves resource names to ResourceUrls across an ordered list of packs, caches the results, and
 * supplies them as streams, images or strings. The constructor makes sure the pack directory
 * exists, then loads the internal root pack and the named jar packs. getResource searches the jar
 * packs in order and the root pack last, and falls back to shorter dotted names. setDevMode can
 * later put dev_ jar packs in front, clear the caches and push changed resources into textures,
 * tiles, sky and icons, then print the collected pack messages.
 */
package com.torrodex.client.resources;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.terrain.TerrainTexture;
import com.torrodex.client.renderer.terrain.TilePropertiesXml;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.resources.textures.IconLoader;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.util.GLHelper;
import com.torrodex.client.util.HashUtil;
import com.torrodex.shared.constants.IconConstants;
import com.torrodex.shared.util.IoUtilities;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public final class Resources {
    private static final Logger logger = Logger.getLogger(Resources.class.getName());
    /**
     * Holds messages per pack, in the order the packs first logged one. Pack does not override
     * equals, so each instance gets its own list.
     */
    private final Map<Pack, List<String>> packLog = new LinkedHashMap();
    /**
     * Maps a name to the result of its first full lookup, which may be a parent's URL or null.
     * Null entries never count as a cache hit.
     */
    private final Map<String, ResourceUrl> resolvedResources = new HashMap(250);
    private List<Pack> packs = new ArrayList();
    /**
     * Holds every name whose own lookup found nothing, even when a fallback later succeeded. It is
     * sorted, so getAllState prints in name order.
     */
    private final Set<String> unresolvedResources = new TreeSet();
    private Pack rootPack;
    private File packDir;

    public Resources(File aPackDir, List<String> packNames) {
        if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
            logger.entering(Resources.class.getName(), "Constructor", aPackDir);
        }

        this.packDir = aPackDir;
        // mkdir creates only the last directory level. If it fails, the game ends through
        // GameCrashedException.
        if (!this.packDir.isDirectory()) {
            System.out.println("Pack directory does not exist, attemptint to create it.");
            boolean success = this.packDir.mkdir();
            if (!success) {
                throw GameCrashedException.forCrash("Could not create pack directory, exiting.");
            }
        }

        this.selectPacks(packNames);
    }

    private void selectPacks(List<String> packNames) {
        // The root pack is built and initialized before any jar pack.
        this.rootPack = new InternalPack();
        this.rootPack.init(this);

        for (String packName : packNames) {
            File file = new File(this.packDir, packName);

            // A jar that fails to open or index is printed and left out; the others still load, in
            // list order.
            try {
                JarPack pack = new JarPack(file);
                pack.init(this);
                this.packs.add(pack);
                System.out.println("Loaded pack " + packName + " (" + pack.getVersion() + ")");
            } catch (IOException e) {
                System.out.println("Failed to load pack " + file + ": " + e);
                e.printStackTrace();
            }
        }

    }

    private ResourceUrl findResource(String resourceName) {
        // The first pack with a mapping wins, so earlier jar packs override later ones and the
        // root pack.
        for (Pack pack : this.packs) {
            ResourceUrl url = pack.getResource(resourceName);
            if (url != null) {
                return url;
            }
        }

        ResourceUrl url = this.rootPack.getResource(resourceName);
        if (url != null) {
            return url;
        } else {
            return null;
        }
    }

    public ResourceUrl getResource(String resourceName) {
        ResourceUrl url = this.resolvedResources.get(resourceName);
        if (url != null) {
            return url;
        } else {
            url = this.findResource(resourceName);
            // Example: a missing "ui.button.hover" is recorded, then "ui.button" is tried, then
            // "ui". Each failed level is recorded too, and the first hit is cached under the
            // original name.
            if (url == null) {
                synchronized(this.unresolvedResources) {
                    this.unresolvedResources.add(resourceName);
                }

                // Fall back to the parent name with the last dotted segment stripped
                if (resourceName.lastIndexOf(46) >= 0) {
                    url = this.getResource(resourceName.substring(0, resourceName.lastIndexOf(46)));
                }
            }

            // A null result is stored as well, but the cache check above treats it as a miss, so
            // the search runs again on the next call.
            this.resolvedResources.put(resourceName, url);
            return url;
        }
    }

    public InputStream getResourceAsStream(String resourceName) throws IOException {
        // This uses the fallback lookup, so a missing name may open its parent's resource.
        ResourceUrl url = this.getResource(resourceName);
        if (url == null) {
            throw new IOException(resourceName + " not found");
        } else {
            return url.openStream();
        }
    }

    public BufferedImage getResourceAsImage(String resourceName) {
        InputStream streamBuffer = null;
        try {
            streamBuffer = this.getResourceAsStream(resourceName);
            // ImageIO returns null for a format it cannot read. An IOException also gives null,
            // and the stream is closed in every case.
            BufferedImage imageBuffer = ImageIO.read(streamBuffer);
            return imageBuffer;
        } catch (IOException e) {
            System.out.println("Unable to load resource " + resourceName);
            e.printStackTrace();
            return null;
        } finally {
            IoUtilities.closeClosable(streamBuffer);
        }
    }

    public String getResourceAsString(String resourceName) {
        // A null or empty name prints a stack trace and gives "". A missing resource or a read
        // error also gives "", so callers cannot tell these cases from an empty file.
        if (resourceName != null && resourceName.length() != 0) {
            ResourceUrl url = this.getResource(resourceName);
            if (url == null) {
                System.out.println("Missing required resource: " + resourceName);
                return "";
            } else {
                BufferedInputStream f = null;

                try {
                    // The stream is read to its end. Bytes are decoded with the platform
                    // default charset.
                    f = new BufferedInputStream(url.openStream());
                    return new String(f.readAllBytes());
                } catch (IOException e) {
                    System.out.println("Error while loading resource: " + resourceName);
                    e.printStackTrace();
                    return "";
                } finally {
                    IoUtilities.closeClosable(f);
                }
            }
        } else {
            System.out.println("Invalid resource request, empty name string");
            (new Throwable()).printStackTrace();
            return "";
        }
    }

    public boolean resourceExists(String resourceName, boolean fallback) {
        // Without fallback the lookup runs only to record the name, and the result is true only if
        // this exact name never failed, so a name served by its parent counts as missing. With
        // fallback, any non-null result counts, including a parent's.
        if (!fallback) {
            this.getResource(resourceName);
            synchronized(this.unresolvedResources) {
                return !this.unresolvedResources.contains(resourceName);
            }
        } else {
            return this.getResource(resourceName) != null;
        }
    }

    public void setDevMode(boolean isDev) {
        // Only true has any effect; false leaves the packs as they are.
        if (isDev) {
            List<Pack> devPacks = new ArrayList();
            File[] files = this.packDir.listFiles();

            for (File file : files) {
                String name = file.getName();
                // Directory listing order is unspecified, so the order among several dev packs is
                // unspecified too.
                if (name.startsWith("dev_") && name.endsWith(".jar")) {
                    try {
                        Pack devPack = new JarPack(file);
                        devPack.init(this);
                        devPacks.add(devPack);
                        System.out.println("Loaded pack " + devPack.getName());
                    } catch (IOException e) {
                        System.out.println("Failed to load pack " + file + ": " + e);
                        e.printStackTrace();
                    }
                }
            }

            // When no dev pack loaded, the caches and the pack list stay untouched.
            if (devPacks.isEmpty()) {
                return;
            }

            // The old results are copied before clearing, so each one can be compared with its new
            // resolution.
            Map<String, ResourceUrl> oldResolved = new HashMap(this.resolvedResources);
            this.resolvedResources.clear();
            synchronized(this.unresolvedResources) {
                this.unresolvedResources.clear();
            }

            // Dev packs go ahead of the existing jar packs and so override them.
            devPacks.addAll(this.packs);
            this.packs = devPacks;
            boolean reloadIcons = false;

            resolvedLoop:
            for (Map.Entry<String, ResourceUrl> entry : oldResolved.entrySet()) {
                ResourceUrl oldUrl = entry.getValue();
                ResourceUrl newUrl = this.getResource(entry.getKey());
                // Only names whose resolution changed are reloaded, including one that was null
                // before and now resolves. Icon sheet names skip the texture reload and only set
                // the flag, which is handled once after the loop.
                if (newUrl != null && !newUrl.equals(oldUrl)) {
                    for (String iconResName : IconConstants.ICON_SHEET_FILE_NAMES) {
                        if (iconResName.equals(entry.getKey())) {
                            reloadIcons = true;
                            continue resolvedLoop;
                        }
                    }

                    ResourceTextureLoader.reload(oldUrl, newUrl);
                }
            }

            // These reloads run whenever any dev pack loaded, even if no resolution changed.
            TilePropertiesXml.reloadTiles();
            if (GLHelper.useNormalMaps()) {
                TerrainTexture.reloadNormalMaps();
            }

            Weather.getInstance().sky.reloadTextures();
            if (reloadIcons) {
                IconLoader.initIcons();
                IconLoader.clear();
            }

            // Prints every message collected since construction, including those from the initial
            // packs.
            if (!this.packLog.isEmpty()) {
                for (Map.Entry<Pack, List<String>> entry : this.packLog.entrySet()) {
                    System.out.println("Messages for pack " + entry.getKey().getName());

                    for (String line : entry.getValue()) {
                        System.out.println(line);
                    }
                }

                System.out.println("End of pack log.");
            }
        }

    }

    void logPackMessage(Pack pack, String message) {
        List<String> list = this.packLog.get(pack);
        if (list == null) {
            list = new ArrayList();
            this.packLog.put(pack, list);
        }

        list.add(message);
    }

    public void getState(String resource) {
        ResourceUrl r = this.resolvedResources.get(resource);
        System.out.println(r == null ? "not loaded" : r.toString());
    }

    public void getAllState(String prefix) {
        boolean found = false;
        String[] keys = this.resolvedResources.keySet().toArray(new String[0]);
        Arrays.sort(keys);

        for (String key : keys) {
            // A null prefix matches every name.
            if (prefix == null || key.startsWith(prefix)) {
                System.out.println(key + ": " + this.resolvedResources.get(key));
                found = true;
            }
        }

        if (!found) {
            System.out.println("No loaded resources matched.");
        }

        found = false;
        synchronized(this.unresolvedResources) {
            for (String mapping : this.unresolvedResources) {
                if (prefix == null || mapping.startsWith(prefix)) {
                    System.out.println(mapping + ": not found");
                    found = true;
                }
            }
        }

        if (!found) {
            System.out.println("No unresolved resources matched.");
        }

    }

    public static void debugResource(ResourceUrl url) {
        if (url == null) {
            System.out.println("Null resource");
        } else {
            long size = url.getSize();

            String hash;
            try {
                InputStream is = url.openStream();
                hash = HashUtil.hash(is);
            } catch (IOException e) {
                e.printStackTrace();
                hash = "<error>";
            }

            System.out.println("Resource " + url + " has size=" + size + " and hash=" + hash);
        }

    }
}
