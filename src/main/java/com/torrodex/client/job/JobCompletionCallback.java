package com.torrodex.client.job;

public interface JobCompletionCallback {
   /**
    * @param token the token the job was scheduled with, or the one given to an untokened job
    */
   void onJobComplete(int token);
}
