/*
 * Lists eight int constants; each equals layoutId000's value plus its suffix, e.g. layoutId005 is
 * 2130903040 + 5 = 2130903045. Being static final, they are inlined where used.
 */
package com.torsaria.dofcamera;

public final class LayoutIds
{
    public static final int layoutId000                  = 2130903040;
    public static final int layoutId001                  = 2130903041;
    public static final int layoutId002                  = 2130903042;
    public static final int layoutId003                  = 2130903043;
    public static final int layoutId004                  = 2130903044;
    public static final int layoutId005                  = 2130903045;
    public static final int layoutId006                  = 2130903046;
    public static final int layoutId007                  = 2130903047;

}
