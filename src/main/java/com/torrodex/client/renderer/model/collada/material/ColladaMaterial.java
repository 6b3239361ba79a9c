/*
 * Holds a material's name, texture file, colours and lighting numbers, filled through the full
 * constructor, the copy constructor or the setters. A null colour, reflectivity or transparency
 * means the value was not given, which the Float type lets the code tell apart from 0.
 */
package com.torrodex.client.renderer.model.collada.material;

import com.torrodex.client.renderer.Color;

/**
 * The material of a mesh: its texture file name and lighting colours. Used as a map key by
 * identity.
 */
public final class ColladaMaterial {
   private String name;
   private String textureName;
   private Color emissive;
   private Color ambient;
   private Color diffuse;
   private Color specular;
   private Color reflective;
   private Color transparent;
   private Float reflectivity;
   private Float transparency;
   /**
    * Primitive, so a missing shininess cannot be told from 0.
    */
   private float shininess;
   private boolean doubleSided;

   /**
    * All fields start null, 0 or false.
    */
   public ColladaMaterial() {
   }

   public ColladaMaterial(String name, String textureName, Color emissive, Color ambient, Color diffuse, Color specular,
         Color reflective, Color transparent, Float reflectivity, Float transparency, float shininess, boolean doubleSided) {
      this.name = name;
      this.textureName = textureName;
      this.emissive = emissive;
      this.ambient = ambient;
      this.diffuse = diffuse;
      this.specular = specular;
      this.reflective = reflective;
      this.transparent = transparent;
      this.reflectivity = reflectivity;
      this.transparency = transparency;
      this.shininess = shininess;
      this.doubleSided = doubleSided;
   }

   /**
    * The copy refers to the same Color objects as other; replacing a field with a setter changes
    * only one material.
    */
   public ColladaMaterial(ColladaMaterial other) {
      this(other.name, other.textureName, other.emissive, other.ambient, other.diffuse, other.specular, other.reflective,
            other.transparent, other.reflectivity, other.transparency, other.shininess, other.doubleSided);
   }

   public void setName(String name) {
      this.name = name;
   }

   /** The texture file, relative to the model file; null when the material has none. */
   public String getTextureName() {
      return textureName;
   }

   public void setTextureName(String textureName) {
      this.textureName = textureName;
   }

   public Color getEmissive() {
      return emissive;
   }

   public void setEmissive(Color emissive) {
      this.emissive = emissive;
   }

   public Color getSpecular() {
      return specular;
   }

   public void setSpecular(Color specular) {
      this.specular = specular;
   }

   public float getShininess() {
      return shininess;
   }

   public void setShininess(float shininess) {
      this.shininess = shininess;
   }
}
