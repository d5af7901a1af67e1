package com.ironsource.mediationsdk.model;

/** Stand-in for the ironSource SDK's rewarded placement (not the real SDK). */
public class Placement {
}
