package com.mirabex.tunekast3.controllers;

import android.content.Context;

public class ObjectManager {

	/**
	 * An app-wide object with a lifecycle: configured, then initialized once, then disposed.
	 */
	public interface ManagedObject {

		void configure(Context appContext, Object params);

		void initialize(Context appContext, int params);

		boolean isInitialized();

		void dispose();

		int getName();
	}
}
