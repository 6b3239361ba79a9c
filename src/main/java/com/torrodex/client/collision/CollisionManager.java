package com.torrodex.client.collision;

import com.torrodex.client.game.CaveDataBuffer;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.TreePosition;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.structures.BridgePartData;
import com.torrodex.client.renderer.structures.FenceData;
import com.torrodex.client.renderer.structures.FloorData;
import com.torrodex.client.renderer.structures.RoofData;
import com.torrodex.client.renderer.structures.StructureData;
import com.torrodex.client.renderer.structures.WallData;

import javax.vecmath.Vector3f;

/**
 * Collision for the local player against structures, trees, meshes and cave walls. World x and y
 * are horizontal, z is height; the player has id -1.
 */
public interface CollisionManager {

   /** Requests a new position for an object; it is resolved by the next stepSimulation. */
   void moveObject(long wurmId, Vector3f position);

   Vector3f getObjectPosition(long wurmId);

   /** Gathers the collidables around the player's tile before a step. */
   void rigCollidables(float lastX, float lastY, int layer, boolean onStartTile, boolean isFlying, int heightOffset,
         Vector3f newPosition);

   void stepSimulation(boolean ignoreCollisions, float terrainHeight);

   void setPlayerSize(float size);

   void clear();

   boolean isOnFloor();

   Vector3f getCollisionVector();

   boolean addStructure(WallData wall);

   boolean addStructure(FenceData fence);

   boolean addStructure(FloorData floor);

   boolean addStructure(RoofData roof);

   boolean addStructure(BridgePartData bridgePart);

   boolean addStructure(StructureData structure);

   boolean removeStructure(WallData wall);

   boolean removeStructure(FenceData fence);

   boolean removeStructure(FloorData floor);

   boolean removeStructure(RoofData roof);

   boolean removeStructure(BridgePartData bridgePart);

   void removeStructure(StructureData structure);

   void setMayPass(WallData wall, boolean passable);

   void setMayPass(FenceData fence, boolean passable);

   void setMayPass(FloorData floor, boolean passable);

   void setMayPass(BridgePartData bridgePart, boolean passable);

   void addTree(TreePosition tree);

   void removeTree(TreePosition tree);

   boolean addMesh(long wurmId, TriangleMesh[] mesh);

   void removeMesh(long wurmId);

   void addCaveCeiling(CaveDataBuffer cave, int x, int y);

   void removeCaveCeiling(CaveDataBuffer cave, int x, int y);

   void addOrRemoveCaveWall(CaveDataBuffer cave, int x, int y);

   void removeCaveLines();

   void renderDebug(Queue queue, int width, int height);
}
