package com.torrodex.client.renderer.model.collada.animation;

/**
 * A chain of joints posed by inverse kinematics.
 */
public final class InverseKinematicsChain {
}
