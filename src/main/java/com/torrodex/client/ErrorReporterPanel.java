package com.torrodex.client;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Shows the player what ended the game, one entry point per GameCrashedException mode. The cause
 * goes to the console log; the player gets a message box (when there is a display).
 */
public final class ErrorReporterPanel {
   private ErrorReporterPanel() {
   }

   public static void crashed(final Throwable cause, final String message) {
      cause.printStackTrace();
      report("Game crashed", "The game crashed" + (message == null ? "" : " " + message) + ":\n" + cause);
   }

   public static void disconnected(final Throwable cause) {
      cause.printStackTrace();
      report("Disconnected", "You were disconnected from the server:\n" + cause.getMessage());
   }

   public static void connectDenied(final String message) {
      report("Connection denied", "Could not log in to the server:\n" + message);
   }

   public static void failed(final Throwable cause) {
      cause.printStackTrace();
      report("Game failed", "The game stopped because of an error:\n" + cause.getMessage());
   }

   public static void wrongVersion(final Throwable cause) {
      cause.printStackTrace();
      report("Wrong version", "The client and the server versions do not match:\n" + cause.getMessage());
   }

   private static void report(final String title, final String text) {
      System.out.println(title + ": " + text);
      if (!GraphicsEnvironment.isHeadless()) {
         JOptionPane.showMessageDialog(null, text, title, JOptionPane.ERROR_MESSAGE);
      }
   }
}
