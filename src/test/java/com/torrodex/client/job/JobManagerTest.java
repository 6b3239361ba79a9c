/*
 * Runs jobs on the shared job manager's workers and checks the tokens passed to the completion
 * callback. Callbacks run off the test thread, so results go into copy-on-write lists. A latch
 * with a 10-second limit tells the test when the expected callbacks have fired.
 */
package com.torrodex.client.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class JobManagerTest {
   private final JobManager jobs = JobManager.getInstance();

   @Test
   void jobsRunOnWorkersAndReportTheirTokens() throws InterruptedException {
      assertTrue(this.jobs.getNumWorkers() >= 3);
      final List<Object> args = new CopyOnWriteArrayList<Object>();
      final List<Integer> tokens = new CopyOnWriteArrayList<Integer>();
      final CountDownLatch done = new CountDownLatch(3);
      // The job only records the argument it was scheduled with.
      final Job job = args::add;
      final JobCompletionCallback callback = token -> {
         tokens.add(token);
         done.countDown();
      };

      // This one call uses an explicit token from nextToken; the other two schedule calls leave
      // the token to the manager.
      final int token = this.jobs.nextToken();
      this.jobs.schedule(token, job, "tokened", callback);
      this.jobs.schedule(job, "first", callback);
      this.jobs.schedule(job, "second", callback);
      assertTrue(done.await(10, TimeUnit.SECONDS));

      assertTrue(args.containsAll(List.of("tokened", "first", "second")));
      assertTrue(tokens.contains(token));
      // Untokened jobs get fresh tokens of their own, never -1 (WorldRender's "no pick job").
      assertEquals(3, tokens.stream().distinct().count());
      assertTrue(tokens.stream().allMatch(t -> t >= 0));
   }

   @Test
   void aFailingJobStillReportsSoItsWaiterGoesOn() throws InterruptedException {
      final int token = this.jobs.nextToken();
      final AtomicInteger reported = new AtomicInteger(-1);
      final CountDownLatch done = new CountDownLatch(1);
      // This job has a null argument and throws, yet the callback must still run with the
      // scheduled token.
      this.jobs.schedule(token, arg -> {
         throw new IllegalStateException("job failed on purpose");
      }, null, t -> {
         reported.set(t);
         done.countDown();
      });
      // The wait loop of TerrainLod.finalizeTesselation ends only when the job reports.
      assertTrue(done.await(10, TimeUnit.SECONDS));
      assertEquals(token, reported.get());
   }
}
