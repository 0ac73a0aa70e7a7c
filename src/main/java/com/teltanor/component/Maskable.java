/*
 * Implementations decide how the overlay looks, and callers only switch it with a boolean.
 */
package com.teltanor.component;

/**
 * A cell view that can show a translucent overlay while its content changes.
 */
public interface Maskable {

	void setMask(boolean masked);
}
