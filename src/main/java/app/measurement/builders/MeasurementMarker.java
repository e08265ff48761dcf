/*
 * Abstract class with no members, so it carries no state or behaviour.
 */
package app.measurement.builders;

public abstract class MeasurementMarker {
}
