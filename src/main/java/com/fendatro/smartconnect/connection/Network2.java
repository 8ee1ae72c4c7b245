/*
 * Base for network kinds, holding a type name fixed at construction; each subclass supplies its
 * own copy through clone.
 */
package com.fendatro.smartconnect.connection;

/**
 * Abstract class representing network
 *
 */

public abstract class Network2 {
	
	private final String typeName;
	
	protected Network2(String typeName) {
		this.typeName = typeName;
	}
	
	public abstract Network2 clone();
}
