package com.ixtenix.funnetworks.util;

/**
 * Marks a class whose names must stay as they are (it is read by reflection or by name).
 */
public interface NonObfuscatable {
}
