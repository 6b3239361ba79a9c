package com.torrodex.client.collision.advanced;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * The collidables filed by tile, and the sweep test against those around the current tile.
 * Several objects may share an id (the boxes of one floor); removing the id removes them all.
 */
public final class CollisionView {
   /** Tiles on each side of the current tile whose objects take part in the sweeps. */
   private static final int RANGE = 2;
   /** Distance at which a sweep counts as touching. */
   private static final float CONTACT = 0.001f;

   private final Map<Long, List<CollisionObject>> objects = new HashMap<>();
   private final Map<CollisionObject, Long> tileOfObject = new HashMap<>();
   private int tileX;
   private int tileY;

   private static long tileKey(int tileX, int tileY) {
      return ((long) tileX << 32) | (tileY & 0xffffffffL);
   }

   public synchronized void add(CollisionObject object, int tileX, int tileY) {
      objects.computeIfAbsent(object.getId(), id -> new ArrayList<>()).add(object);
      tileOfObject.put(object, tileKey(tileX, tileY));
   }

   /** True when an object with the id was filed. */
   public synchronized boolean remove(long id) {
      List<CollisionObject> removed = objects.remove(id);
      if (removed == null) {
         return false;
      }
      for (CollisionObject object : removed) {
         tileOfObject.remove(object);
      }
      return true;
   }

   public synchronized void clear() {
      objects.clear();
      tileOfObject.clear();
   }

   /** Sets the tile the sweeps are made around. */
   public synchronized void updatePosition(int tileX, int tileY) {
      this.tileX = tileX;
      this.tileY = tileY;
   }

   /** The objects filed within RANGE tiles of the current tile. */
   public synchronized List<CollisionObject> getCurrentObjects() {
      List<CollisionObject> current = new ArrayList<>();
      for (Map.Entry<CollisionObject, Long> entry : tileOfObject.entrySet()) {
         int x = (int) (entry.getValue() >> 32);
         int y = (int) (long) entry.getValue();
         if (Math.abs(x - tileX) <= RANGE && Math.abs(y - tileY) <= RANGE) {
            current.add(entry.getKey());
         }
      }
      return current;
   }

   /**
    * Sweeps shape from transform along velocity against the current objects of its layer. Returns
    * the free fraction of the sweep (1 = nothing hit); result, when given, gets the one object hit
    * first and the contact normal (pointing from it to the shape). One: the advanced manager starts
    * the move again from each object in the set, so a second one touched at once (stairs meeting
    * the floor above) would stop it. A shape that starts inside an object is let out when slide is
    * set, and otherwise stopped at minLimit (a small step back); ignored is null at every caller.
    */
   public float calcImpact(Shape shape, Transform transform, Vector3f velocity, CollisionResult result,
         Object ignored, float minLimit, boolean slide) {
      if (result != null) {
         result.getCollisionSet().clear();
         result.normal.set(0.0f, 0.0f, 0.0f);
      }
      float best = 1.0f;
      Vector3f normal = new Vector3f();
      Transform objectTransform = new Transform();
      for (CollisionObject object : getCurrentObjects()) {
         if (object.getShape().getLayer() != shape.getLayer()) {
            continue;
         }
         object.getTransform(objectTransform);
         float t = sweep(shape, transform, velocity, object.getShape(), objectTransform, minLimit, slide, normal);
         if (t >= 1.0f) {
            continue;
         }
         if (t < best) {
            best = t;
            if (result != null) {
               result.getCollisionSet().clear();
               result.getCollisionSet().add(object);
               result.normal.set(normal);
            }
         }
      }
      return best;
   }

   /**
    * The fraction of the sweep of a along velocity before it touches b (conservative advancement:
    * each step moves by the separation over the speed of approach), or 1. normal gets the contact
    * normal.
    */
   private static float sweep(Shape a, Transform ta, Vector3f velocity, Shape b, Transform tb, float minLimit,
         boolean slide, Vector3f normal) {
      float margins = a.getMargin() + b.getMargin();
      Vector3f offset = new Vector3f();
      Vector3f closest = new Vector3f();
      float t = 0.0f;
      for (int step = 0; step < 32; step++) {
         offset.set(velocity);
         offset.scale(t);
         offset.add(ta.origin);
         float dist = distance(a, ta, offset, b, tb, closest);
         float separation = dist - margins;
         if (dist < 1.0e-5f) {
            // The cores overlap: inside the object.
            if (t > 0.0f || slide) {
               return t > 0.0f ? t : 1.0f;
            }
            normal.set(velocity);
            normal.normalize();
            normal.negate();
            return minLimit;
         }
         normal.set(closest);
         normal.scale(1.0f / dist);
         float approach = -velocity.dot(normal);
         if (separation <= CONTACT) {
            // Touching (or overlapping by the margins): blocked only when moving closer.
            return approach > 0.0f ? t : 1.0f;
         }
         if (approach <= 1.0e-9f) {
            return 1.0f;
         }
         t += (separation - CONTACT / 2) / approach;
         if (t >= 1.0f) {
            return 1.0f;
         }
      }
      return t;
   }

   /**
    * The distance between the cores of a (at origin originA, basis of ta) and b (at tb); closest
    * gets the vector from b's nearest point to a's (GJK on the difference of the two cores).
    */
   private static float distance(Shape a, Transform ta, Vector3f originA, Shape b, Transform tb, Vector3f closest) {
      Vector3f[] simplex = new Vector3f[4];
      int count = 0;
      Vector3f v = support(a, ta, originA, b, tb, new Vector3f(1.0f, 0.0f, 0.0f));
      Vector3f minusV = new Vector3f();
      for (int iteration = 0; iteration < 64; iteration++) {
         float vv = v.lengthSquared();
         if (vv < 1.0e-12f) {
            closest.set(0.0f, 0.0f, 0.0f);
            return 0.0f;
         }
         minusV.negate(v);
         Vector3f w = support(a, ta, originA, b, tb, minusV);
         if (vv - v.dot(w) <= 1.0e-6f * Math.max(1.0f, vv)) {
            break;
         }
         simplex[count++] = w;
         count = closestOnSimplex(simplex, count, v);
         if (count == 4) {
            closest.set(0.0f, 0.0f, 0.0f);
            return 0.0f;
         }
      }
      closest.set(v);
      return v.length();
   }

   /** The point of the difference of the cores (a minus b) farthest in direction dir. */
   private static Vector3f support(Shape a, Transform ta, Vector3f originA, Shape b, Transform tb, Vector3f dir) {
      Point3f pa = new Point3f();
      Point3f pb = new Point3f();
      Vector3f local = new Vector3f();
      // Into each shape's frame: the basis is a rotation, so its transpose inverts it.
      transposeTransform(ta, dir, local);
      a.support(local, pa);
      ta.basis.transform(pa);
      pa.add(originA);
      Vector3f negated = new Vector3f();
      negated.negate(dir);
      transposeTransform(tb, negated, local);
      b.support(local, pb);
      tb.basis.transform(pb);
      pb.add(tb.origin);
      Vector3f result = new Vector3f();
      result.sub(pa, pb);
      return result;
   }

   private static void transposeTransform(Transform t, Vector3f dir, Vector3f out) {
      float x = t.basis.m00 * dir.x + t.basis.m10 * dir.y + t.basis.m20 * dir.z;
      float y = t.basis.m01 * dir.x + t.basis.m11 * dir.y + t.basis.m21 * dir.z;
      float z = t.basis.m02 * dir.x + t.basis.m12 * dir.y + t.basis.m22 * dir.z;
      out.set(x, y, z);
   }

   /**
    * Sets v to the point of the simplex nearest the origin and keeps in the simplex only the
    * points that span it; returns their count (4 means the origin is inside).
    */
   private static int closestOnSimplex(Vector3f[] simplex, int count, Vector3f v) {
      float bestLength = Float.MAX_VALUE;
      int bestMask = 0;
      Vector3f candidate = new Vector3f();
      Vector3f best = new Vector3f();
      for (int mask = 1; mask < (1 << count); mask++) {
         if (projectOnSubset(simplex, mask, candidate)) {
            float length = candidate.lengthSquared();
            if (length < bestLength) {
               bestLength = length;
               bestMask = mask;
               best.set(candidate);
            }
         }
      }
      v.set(best);
      int kept = 0;
      for (int i = 0; i < count; i++) {
         if ((bestMask & (1 << i)) != 0) {
            simplex[kept++] = simplex[i];
         }
      }
      return kept;
   }

   /**
    * The point nearest the origin on the affine hull of the masked points, when it lies inside
    * their simplex (all barycentric weights positive); false otherwise or when degenerate.
    */
   private static boolean projectOnSubset(Vector3f[] simplex, int mask, Vector3f out) {
      Vector3f[] p = new Vector3f[4];
      int n = 0;
      for (int i = 0; i < 4; i++) {
         if ((mask & (1 << i)) != 0) {
            p[n++] = simplex[i];
         }
      }
      if (n == 1) {
         out.set(p[0]);
         return true;
      }
      int m = n - 1;
      double[][] g = new double[m][m + 1];
      Vector3f[] q = new Vector3f[m];
      for (int i = 0; i < m; i++) {
         q[i] = new Vector3f();
         q[i].sub(p[i + 1], p[0]);
      }
      for (int i = 0; i < m; i++) {
         for (int j = 0; j < m; j++) {
            g[i][j] = q[i].dot(q[j]);
         }
         g[i][m] = -q[i].dot(p[0]);
      }
      // Gaussian elimination with partial pivoting.
      for (int col = 0; col < m; col++) {
         int pivot = col;
         for (int row = col + 1; row < m; row++) {
            if (Math.abs(g[row][col]) > Math.abs(g[pivot][col])) {
               pivot = row;
            }
         }
         if (Math.abs(g[pivot][col]) < 1.0e-12) {
            return false;
         }
         double[] tmp = g[col];
         g[col] = g[pivot];
         g[pivot] = tmp;
         for (int row = 0; row < m; row++) {
            if (row != col) {
               double f = g[row][col] / g[col][col];
               for (int k = col; k <= m; k++) {
                  g[row][k] -= f * g[col][k];
               }
            }
         }
      }
      double sum = 0.0;
      out.set(p[0]);
      for (int i = 0; i < m; i++) {
         double mu = g[i][m] / g[i][i];
         if (mu <= 1.0e-9) {
            return false;
         }
         sum += mu;
         out.x += (float) (mu * q[i].x);
         out.y += (float) (mu * q[i].y);
         out.z += (float) (mu * q[i].z);
      }
      return 1.0 - sum > 1.0e-9;
   }
}
