package com.mirabex.tunekast3.utils;

/**
 * Something whose posted work stops running once it is closed.
 */
public interface ClosableEntity {
	boolean isClosed();
}
