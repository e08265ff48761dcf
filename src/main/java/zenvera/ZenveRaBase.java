/*
 * Empty abstract base type with no members or behaviour.
 */
package zenvera;

public abstract class ZenveRaBase {
}
