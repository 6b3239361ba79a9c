package com.torrodex.client.collision.advanced;

/**
 * One collidable: an id, the object it stands for (a structure, tree, cave buffer or manager), its
 * transform and its shape.
 */
public final class CollisionObject {
   private final long id;
   private final Object data;
   private final Transform transform = new Transform();
   private final Shape shape;

   public CollisionObject(long id, Object data, Transform transform, Shape shape) {
      this.id = id;
      this.data = data;
      this.transform.set(transform);
      this.shape = shape;
   }

   public long getId() {
      return id;
   }

   public Object getData() {
      return data;
   }

   public Shape getShape() {
      return shape;
   }

   public Transform getTransform(Transform out) {
      out.set(transform);
      return out;
   }
}
