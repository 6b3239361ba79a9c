package com.torrodex.client;

import com.torrodex.common.CommonProperties.Property;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Build information of the client, read from client.properties beside this class (keys "version",
 * "commit", "build.time", and "test" for a test build). A key that is missing reads as "unknown".
 */
public enum ClientProperties {
   VERSION("version"),
   COMMIT("commit"),
   BUILD_TIME("build.time");

   private final Property property;

   ClientProperties(final String key) {
      this.property = new Property(Values.VALUES.getProperty(key, "unknown"));
   }

   public Property getProperty() {
      return this.property;
   }

   public static boolean isTest() {
      return Boolean.parseBoolean(Values.VALUES.getProperty("test", "false").trim());
   }

   public static String getCommitSha() {
      return COMMIT.getProperty().getValue();
   }

   /** Holds the file's values until the constants are built. */
   private static final class Values {
      private static final Properties VALUES = new Properties();

      static {
         try (InputStream in = ClientProperties.class.getResourceAsStream("client.properties")) {
            if (in != null) {
               VALUES.load(in);
            }
         } catch (IOException e) {
            // Unreadable: every value reads as "unknown".
         }
      }
   }
}
