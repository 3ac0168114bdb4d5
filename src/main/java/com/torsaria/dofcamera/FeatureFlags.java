/*
 * Holds a compile-time debug switch; being constant false, code guarded by it compiles away.
 */
package com.torsaria.dofcamera;

public final class FeatureFlags {
    public static final boolean DEBUG = false;
}
