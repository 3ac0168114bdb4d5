/*
 * Another empty final class; it declares no members at all.
 */
package com.torsaria.dofcamera;

public final class UnusedResourcesAlt
{
}
