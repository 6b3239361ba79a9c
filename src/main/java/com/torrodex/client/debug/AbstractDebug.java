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
   }

   public void updateCurrent() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void addChild(final DInfo child) {
      this.children.add(child);
   }

   @Override
   public String getCurrent() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public String getAverage() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public String getMaximum() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public String getDescription() {
      return this.description;
   }

   @Override
   public List<DInfo> getChildren() {
      return this.children;
   }

   @Override
   public int compareTo(final DInfo other) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public String toString() {
      return this.description;
   }
}
