/*
 * Creates a StringJoiner. If no elements are added, its string is just the prefix followed by the
 * suffix.
 */
package text;

import java.util.StringJoiner;

public abstract class StringJoiners {

  /** Shorthand for new StringJoiner(delimiter, prefix, suffix). */
  public static StringJoiner newStringJoiner(
      CharSequence delimiter,
      CharSequence prefix,
      CharSequence suffix) {
    return new StringJoiner(delimiter, prefix, suffix);
  }
}
