/*
 * Holds one process-wide IFactory; instance() returns null until setFactory has been called.
 */
package com.elvifen;

public class Factory {

	private static IFactory factory = null;

	public static IFactory instance() {
		return Factory.factory;
	}

	public static void setFactory(IFactory pFactory) {
		Factory.factory = pFactory;
	}


}
