package com.brareno.ui;

import com.brareno.core.PPStatusListener;

/**
 * Set by the game's main activity through PP.setMainDelegate: receives the events that have no
 * callback (purchase, local price, retry, inspection, and login or logout when no callback waits).
 */
public interface PPDelegate extends PPStatusListener {
}
