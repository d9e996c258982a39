/*
 * Lets a screen reach its host activity's Upgrader without knowing the activity's class.
 */
package com.privenex.automaticscroll.logic;

import com.privenex.automaticscroll.pro.Upgrader;

/**
 * Implemented by every activity that hosts a screen able to start an upgrade.
 */
public interface IClientController {
    Upgrader upgrader();
}
