package com.mintegral.msdk.out;

/**
 * Stand-in for the Mintegral SDK's native frame (not the real SDK): no frames are loaded.
 */
public class Frame {
}
