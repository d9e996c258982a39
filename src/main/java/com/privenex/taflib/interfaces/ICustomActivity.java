package com.privenex.taflib.interfaces;

/**
 * Implemented by activities that host CustomFragments.
 */
public interface ICustomActivity {

    /** True once the activity saved its state, when committing a fragment transaction throws. */
    boolean isStateSaved();
}
