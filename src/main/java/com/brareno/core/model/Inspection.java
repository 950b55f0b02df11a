package com.brareno.core.model;

/**
 * A cached inspection notice; PPImpl only clears it.
 */
public class Inspection {
}
