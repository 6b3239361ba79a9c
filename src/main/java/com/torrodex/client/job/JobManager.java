package com.torrodex.client.job;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs jobs on a pool of worker threads and reports each finished job to its callback, on the
 * worker thread that ran it.
 */
public final class JobManager {
   private static JobManager instance;

   private final BlockingQueue<Scheduled> queue = new LinkedBlockingQueue<Scheduled>();
   private final List<Thread> workers = new ArrayList<Thread>();
   private final AtomicInteger tokens = new AtomicInteger();

   private static final class Scheduled {
      final int token;
      final Job job;
      final Object arg;
      final JobCompletionCallback callback;

      Scheduled(final int token, final Job job, final Object arg, final JobCompletionCallback callback) {
         this.token = token;
         this.job = job;
         this.arg = arg;
         this.callback = callback;
      }
   }

   private JobManager() {
      // At least three workers: TerrainTexture keeps two of them free for the other jobs.
      final int count = Math.max(3, Runtime.getRuntime().availableProcessors());
      for (int i = 0; i < count; i++) {
         final Thread worker = new Thread(this::work, "Job worker " + i);
         worker.setDaemon(true);
         this.workers.add(worker);
         worker.start();
      }
   }

   public static synchronized JobManager getInstance() {
      if (instance == null) {
         instance = new JobManager();
      }
      return instance;
   }

   private void work() {
      try {
         while (true) {
            final Scheduled scheduled = this.queue.take();
            try {
               scheduled.job.execute(scheduled.arg);
            } catch (RuntimeException e) {
               System.out.println("Job " + scheduled.token + " failed: " + e);
               e.printStackTrace();
            } finally {
               // Reported even after a failure, so a thread waiting for the job is not stuck.
               scheduled.callback.onJobComplete(scheduled.token);
            }
         }
      } catch (InterruptedException e) {
         // shutdown
      }
   }

   /**
    * @return a fresh token, never negative
    */
   public int nextToken() {
      return this.tokens.getAndIncrement() & Integer.MAX_VALUE;
   }

   public void schedule(final int token, final Job job, final Object arg, final JobCompletionCallback callback) {
      this.queue.add(new Scheduled(token, job, arg, callback));
   }

   /**
    * Schedules with a fresh token.
    */
   public void schedule(final Job job, final Object arg, final JobCompletionCallback callback) {
      this.schedule(this.nextToken(), job, arg, callback);
   }

   /**
    * Called by a thread waiting for jobs; gives the workers the processor.
    */
   public void yield() {
      Thread.yield();
   }

   public int getNumWorkers() {
      return this.workers.size();
   }

   public void shutdown() {
      this.queue.clear();
      for (Thread worker : this.workers) {
         worker.interrupt();
      }
   }
}
