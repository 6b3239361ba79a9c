/*
 * Names one file inside a pack and reads it through that pack: opening a stream, checking
 * existence and taking the size all pass the stored path to the pack. Files in the same folder are
 * made by keeping everything up to the last slash and appending the new name. Two urls are equal
 * only for the very same pack object and an equal path.
 */
package com.torrodex.client.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/**
 * A file inside a pack. The hash comes from the pack name plus the path. Packs define no material
 * overrides.
 */
final class PackResourceUrl extends ResourceUrl {
   private final Pack pack;
   private final String filePath;

   PackResourceUrl(Pack pack, String filePath) {
      // The text given to the parent is the same "packname:path" form that toString returns.
      super(pack.getName() + ":" + filePath);
      this.pack = pack;
      this.filePath = filePath;
   }

   /**
    * @return the file newFilename in the same folder of the same pack
    */
   @Override
   public ResourceUrl derive(String newFilename) {
      return new PackResourceUrl(pack, sibling(newFilename));
   }

   @Override
   public ResourceUrl changeFilePath(String newFilename) {
      return new PackResourceUrl(pack, sibling(newFilename));
   }

   private String sibling(String newFilename) {
      // Example: "models/tree.png" with "bark.png" gives "models/bark.png"; a path with no slash
      // gives just "bark.png".
      int slash = filePath.lastIndexOf('/');
      return slash < 0 ? newFilename : filePath.substring(0, slash + 1) + newFilename;
   }

   @Override
   public InputStream openStream() throws IOException {
      return pack.openStream(filePath);
   }

   @Override
   public boolean exists() {
      return pack.contains(filePath);
   }

   @Override
   public String getFilePath() {
      return filePath;
   }

   @Override
   public Map<String, String> getOverrides() {
      return Collections.emptyMap();
   }

   @Override
   long getSize() {
      return pack.getSize(filePath);
   }

   @Override
   public boolean equals(Object other) {
      if (other instanceof PackResourceUrl) {
         PackResourceUrl url = (PackResourceUrl) other;
         // The pack is compared by identity, not by name.
         return url.pack == pack && url.filePath.equals(filePath);
      }
      return false;
   }

   @Override
   public String toString() {
      return pack.getName() + ":" + filePath;
   }
}
