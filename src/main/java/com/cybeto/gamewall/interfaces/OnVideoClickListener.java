package com.cybeto.gamewall.interfaces;

/**
 * Receives a click on a game wall unit's video button; the wall's units show no video button, so
 * nothing is called on it yet.
 */
public interface OnVideoClickListener {
}
