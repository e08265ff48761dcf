/*
 * An abstract class with no members; it can only be subclassed, never instantiated.
 */
package app.shortcuts;

public abstract class RequestKey {}
