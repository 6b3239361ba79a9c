package com.torrodex.client;

/**
 * Shows the player what ended the game, one entry point per GameCrashedException mode.
 */
public final class ErrorReporterPanel {
   private ErrorReporterPanel() {
   }

   public static void crashed(final Throwable cause, final String message) {
      throw new UnsupportedOperationException("not written yet");
   }

   public static void disconnected(final Throwable cause) {
      throw new UnsupportedOperationException("not written yet");
   }

   public static void connectDenied(final String message) {
      throw new UnsupportedOperationException("not written yet");
   }

   public static void failed(final Throwable cause) {
      throw new UnsupportedOperationException("not written yet");
   }

   public static void wrongVersion(final Throwable cause) {
      throw new UnsupportedOperationException("not written yet");
   }
}
