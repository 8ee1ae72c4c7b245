package com.cytaren.proguard;

/**
 * Marker for classes whose names and members must survive obfuscation, such as those native code
 * reaches by name.
 */
public interface NonObfuscateable
{
}
