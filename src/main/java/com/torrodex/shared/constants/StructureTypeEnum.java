package com.torrodex.shared.constants;

/**
 * The kind of a house wall as the server sends it; with the material it gives the wall's
 * StructureConstantsEnum (WallConstants.translateWallType).
 */
public enum StructureTypeEnum {
   PLAN,
   SOLID,
   DOOR,
   ARCHED_PLAN,
   ARCHED,
   RUBBLE;
}
