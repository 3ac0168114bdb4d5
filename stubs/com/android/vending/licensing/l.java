package com.android.vending.licensing;

/**
 * Stand-in for a type of the licence library, which no registry serves. MainActivity only holds a
 * field of it and never creates one.
 */
public class l {
}
