package com.mirabex.tunekast3.activities;

/**
 * A screen that knows how to close itself.
 */
public interface ResponsibleForClose {
	void closeActivity();
}
