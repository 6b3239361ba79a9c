package com.torrodex.client.job;

/**
 * Runs jobs on a pool of worker threads and reports each finished job to its callback.
 */
public final class JobManager {
   private static JobManager instance;

   private JobManager() {
      throw new UnsupportedOperationException("not written yet");
   }

   public static synchronized JobManager getInstance() {
      if (instance == null) {
         instance = new JobManager();
      }
      return instance;
   }

   /**
    * @return a fresh token, never negative
    */
   public int nextToken() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void schedule(final int token, final Job job, final Object arg, final JobCompletionCallback callback) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Schedules with a fresh token.
    */
   public void schedule(final Job job, final Object arg, final JobCompletionCallback callback) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Called by the thread waiting for jobs; lets finished jobs report.
    */
   public void yield() {
      throw new UnsupportedOperationException("not written yet");
   }

   public int getNumWorkers() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void shutdown() {
      throw new UnsupportedOperationException("not written yet");
   }
}
