package com.torrodex.client.debug;

import java.util.List;

/**
 * One line of the debug tree: current, average and maximum value as text, a description and the
 * child lines. Siblings are shown in natural order.
 */
public abstract class DInfo implements Comparable<DInfo> {
   public abstract String getCurrent();

   public abstract String getAverage();

   public abstract String getMaximum();

   public abstract String getDescription();

   public abstract List<DInfo> getChildren();
}
