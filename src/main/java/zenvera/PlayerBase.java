/*
 * Declares an empty abstract base type with no members or behavior.
 */
package zenvera;

public abstract class PlayerBase {
}
