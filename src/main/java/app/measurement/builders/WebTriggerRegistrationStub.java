/*
 * Holds one static method whose body is empty and does nothing.
 */
package app.measurement.builders;

public abstract class WebTriggerRegistrationStub {
    public static void doNothing() {}
}
