package com.torrodex.client.job;

/**
 * Work the JobManager runs on a worker thread.
 */
public interface Job {
   /**
    * @param arg what the job was scheduled with (a Queue, a Queue[] or null)
    */
   void execute(Object arg);
}
