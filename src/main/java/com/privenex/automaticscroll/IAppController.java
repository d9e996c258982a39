package com.privenex.automaticscroll;

/**
 * Marker for the object that controls the app from a screen; it declares no members.
 */
public interface IAppController {
}
