package com.torrodex.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Build information of the shared code, read from common.properties beside this class (keys
 * "version", "commit", "build.time"). A key that is missing reads as "unknown".
 */
public enum CommonProperties {
   VERSION("version"),
   COMMIT("commit"),
   BUILD_TIME("build.time");

   private final Property property;

   CommonProperties(final String key) {
      this.property = new Property(Values.VALUES.getProperty(key, "unknown"));
   }

   public Property getProperty() {
      return this.property;
   }

   /**
    * One build value.
    */
   public static final class Property {
      private final String value;

      public Property(final String value) {
         this.value = value;
      }

      public String getValue() {
         return this.value;
      }
   }

   /** Holds the file's values until the constants are built. */
   private static final class Values {
      private static final Properties VALUES = new Properties();

      static {
         try (InputStream in = CommonProperties.class.getResourceAsStream("common.properties")) {
            if (in != null) {
               VALUES.load(in);
            }
         } catch (IOException e) {
            // Unreadable: every value reads as "unknown".
         }
      }
   }
}
