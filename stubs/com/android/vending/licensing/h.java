package com.android.vending.licensing;

/**
 * Stand-in for a type of the licence library, which no registry serves. MainActivity only holds a
 * field of it and calls a() when it is destroyed; it never creates one, so nothing here ever runs.
 */
public class h {
    public void a() {
    }
}
