package com.torrodex.client;

/**
 * Unchecked error that ends the game (or the connection). The factories tag it with a Mode, which
 * WurmClientBase.processError switches on to pick the report.
 */
public class GameCrashedException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public enum Mode {
      GAME_CRASH,
      DISCONNECTED,
      CONNECT_DENIED,
      FAILED_ASSERT,
      WRONG_VERSION
   }

   private final Mode mode;

   private GameCrashedException(final Mode mode, final String message, final Throwable cause) {
      super(message, cause);
      this.mode = mode;
   }

   public static GameCrashedException forCrash(final String message) {
      return new GameCrashedException(Mode.GAME_CRASH, message, null);
   }

   public static GameCrashedException forCrash(final String message, final Throwable cause) {
      return new GameCrashedException(Mode.GAME_CRASH, message, cause);
   }

   public static GameCrashedException forFailure(final String message) {
      return new GameCrashedException(Mode.FAILED_ASSERT, message, null);
   }

   public static GameCrashedException forFailure(final String message, final Throwable cause) {
      return new GameCrashedException(Mode.FAILED_ASSERT, message, cause);
   }

   public static GameCrashedException forConnectDenied(final String message) {
      return new GameCrashedException(Mode.CONNECT_DENIED, message, null);
   }

   public static GameCrashedException forDisconnect(final String message) {
      return new GameCrashedException(Mode.DISCONNECTED, message, null);
   }

   /**
    * Reports a problem that does not stop the game.
    */
   public static void warn(final String message) {
      System.out.println("Warning: " + message);
   }

   public Mode getMode() {
      return this.mode;
   }
}
