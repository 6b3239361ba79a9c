package com.torrodex.client.console;

import com.torrodex.client.game.World;

/**
 * Captures a series of screenshots while running: a frame every delay milliseconds.
 */
public abstract class FrameCaptureThread {
   private final String threadName;
   private World world;
   private int delay;
   private volatile boolean running;
   private Thread thread;
   /**
    * The series being captured (its folder is named after it) and the id of the next frame.
    */
   private long series;
   private long nextId;

   protected FrameCaptureThread(final String threadName) {
      this.threadName = threadName;
   }

   public void setWorld(final World world) {
      this.world = world;
   }

   /**
    * @param delay milliseconds
    */
   public void setDelay(final int delay) {
      this.delay = delay;
   }

   public boolean isRunning() {
      return this.running;
   }

   /**
    * Starts a new series, numbered from 0, in a folder of its own.
    */
   public synchronized void startTimelapse() {
      if (this.running) {
         return;
      }
      this.series = Math.max(System.currentTimeMillis(), this.series + 1L);
      this.nextId = 0L;
      this.running = true;
      this.thread = new Thread(this::capture, this.threadName);
      this.thread.setDaemon(true);
      this.thread.start();
   }

   /**
    * Returns once the capturing thread has ended; a frame it asked for last may still be taken.
    */
   public synchronized void stopTimelapse() {
      this.running = false;
      if (this.thread != null) {
         this.thread.interrupt();
         try {
            this.thread.join();
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
         this.thread = null;
      }
   }

   /**
    * Asks the game loop for a frame every delay; a frame still waiting to be taken is not
    * replaced, so every id is written.
    */
   private void capture() {
      try {
         while (this.running) {
            Thread.sleep(this.delay);
            if (this.running && !this.world.isScreenShotRequired()) {
               this.world.setScreenShotRequired(true, this.series, this.nextId++);
            }
         }
      } catch (InterruptedException e) {
         // stopped
      }
   }
}
