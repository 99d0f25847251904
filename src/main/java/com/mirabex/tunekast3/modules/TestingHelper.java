package com.mirabex.tunekast3.modules;

/**
 * Injected into screens for testing; it holds nothing yet.
 */
public class TestingHelper {
}
