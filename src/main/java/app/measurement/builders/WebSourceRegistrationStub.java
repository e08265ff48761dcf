/*
 * Holds one static method whose body is empty and does nothing.
 */
package app.measurement.builders;

public abstract class WebSourceRegistrationStub {
    public static void doNothing() {}
}
