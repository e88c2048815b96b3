package com.mirabex.tunekast3.modules;

import com.google.inject.Singleton;

/**
 * Injected into the screens for testing hooks; none is called yet.
 */
@Singleton
public class TestingHelper {
}
