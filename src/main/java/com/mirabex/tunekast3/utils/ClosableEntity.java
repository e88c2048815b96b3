package com.mirabex.tunekast3.utils;

/**
 * An owner whose posted work is dropped once it is closed.
 */
public interface ClosableEntity {

	boolean isClosed();
}
