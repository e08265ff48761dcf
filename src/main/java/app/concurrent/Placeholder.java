/*
 * An abstract class with no members; it can only be subclassed, never instantiated.
 */
package app.concurrent;

public abstract class Placeholder {}
