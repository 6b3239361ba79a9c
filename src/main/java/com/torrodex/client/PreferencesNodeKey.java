/*
 * Declares an empty final class with no members or behavior.
 */
package com.torrodex.client;

public final class PreferencesNodeKey {
}
