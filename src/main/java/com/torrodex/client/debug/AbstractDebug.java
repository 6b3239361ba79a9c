package com.torrodex.client.debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A debug value. Every instance gets the next id, starting at 0, and is kept in a list, so
 * Debugs can size its per-cycle arrays from getCount() and index them by id. Each cycle Debugs
 * passes the raw value to set(long); updateCurrent() publishes it to the displayed values.
 */
public abstract class AbstractDebug extends DInfo {
   private static final List<AbstractDebug> debugs = new ArrayList<AbstractDebug>();

   public final int id;
   private final String description;
   private final List<DInfo> children = new ArrayList<DInfo>();
   /**
    * The raw value of the last cycle.
    */
   protected long value;
   /**
    * Sum, count and maximum of the raw values since the last updateCurrent.
    */
   private long sum;
   private int count;
   private long max;
   /**
    * The values shown, as of the last updateCurrent.
    */
   protected long current;
   protected long average;
   protected long maximum;

   protected AbstractDebug(final String description) {
      this.description = description;
      synchronized (debugs) {
         this.id = debugs.size();
         debugs.add(this);
      }
   }

   public static int getCount() {
      synchronized (debugs) {
         return debugs.size();
      }
   }

   /**
    * All debugs made so far, in id order.
    */
   public static List<AbstractDebug> getDebugs() {
      synchronized (debugs) {
         return Collections.unmodifiableList(new ArrayList<AbstractDebug>(debugs));
      }
   }

   public void set(final long value) {
      this.value = value;
      this.sum += value;
      this.count++;
      this.max = Math.max(this.max, value);
   }

   /**
    * Shows the last value, and the average and maximum since the previous update.
    */
   public void updateCurrent() {
      this.current = this.value;
      this.average = this.count == 0 ? this.value : this.sum / this.count;
      this.maximum = this.max;
      this.sum = 0L;
      this.count = 0;
      this.max = 0L;
   }

   /**
    * A shown value as text, in the unit of the kind of debug.
    */
   protected abstract String format(long value);

   public void addChild(final DInfo child) {
      this.children.add(child);
   }

   @Override
   public String getCurrent() {
      return this.format(this.current);
   }

   @Override
   public String getAverage() {
      return this.format(this.average);
   }

   @Override
   public String getMaximum() {
      return this.format(this.maximum);
   }

   @Override
   public String getDescription() {
      return this.description;
   }

   @Override
   public List<DInfo> getChildren() {
      return this.children;
   }

   /**
    * The largest current value comes first; equal ones keep their creation order.
    */
   @Override
   public int compareTo(final DInfo other) {
      final AbstractDebug debug = (AbstractDebug) other;
      final int order = Long.compare(debug.current, this.current);
      return order != 0 ? order : Integer.compare(this.id, debug.id);
   }

   @Override
   public String toString() {
      return this.description;
   }
}
