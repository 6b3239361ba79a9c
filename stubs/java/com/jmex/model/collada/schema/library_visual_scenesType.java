// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

/**
 * The {@code <library_visual_scenes>} element.
 */
public class library_visual_scenesType {
}
