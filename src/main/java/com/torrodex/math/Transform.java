package com.torrodex.math;

/**
 * A rotation followed by a translation.
 */
public final class Transform {
   public final Quaternion rotation = new Quaternion();
   public final Vector3f translation = new Vector3f();
}
