package com.torrodex.client;

/**
 * Build information of the client.
 */
public enum ClientProperties {
   VERSION,
   COMMIT,
   BUILD_TIME;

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

   public Property getProperty() {
      throw new UnsupportedOperationException("not written yet");
   }

   public static boolean isTest() {
      throw new UnsupportedOperationException("not written yet");
   }

   public static String getCommitSha() {
      return COMMIT.getProperty().getValue();
   }
}
