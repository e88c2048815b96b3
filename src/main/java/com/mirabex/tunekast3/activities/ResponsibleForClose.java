package com.mirabex.tunekast3.activities;

/**
 * A screen that knows how to close itself, for example with an animation.
 */
public interface ResponsibleForClose {

	void closeActivity();
}
