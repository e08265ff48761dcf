/*
 * Empty abstract class with no fields or methods of its own.
 */
package app.model2;

public abstract class ModelMarker {
}
