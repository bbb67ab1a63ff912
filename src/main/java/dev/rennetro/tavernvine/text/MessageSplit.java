/*
 * Cuts a message at the first {token} marker into the text before and after it, and returns a
 * single part when there is no marker or no token.
 */
package dev.rennetro.tavernvine.text;

import java.util.List;

/**
 * Splits a translated message around a {@code {token}} marker so one piece can
 * be styled independently.
 */
public final class MessageSplit {

  private MessageSplit() {}

  /**
   * The message cut around the first {@code {token}}: the text before and
   * after the marker (either may be empty). A message without the marker, or a
   * null or empty token, yields the message itself as a single part.
   */
  public static List<String> around(String raw, String token) {
    // A null message is treated as empty text, so callers always get at least one non-null part.
    String text = raw == null ? "" : raw;
    if (token == null || token.isEmpty()) {
      return List.of(text);
    }
    String placeholder = "{" + token + "}";
    int at = text.indexOf(placeholder);
    if (at < 0) {
      return List.of(text);
    }
    // Only the first marker is cut: "a {x} b {x}" with token "x" gives "a " and " b {x}".
    return List.of(text.substring(0, at), text.substring(at + placeholder.length()));
  }
}
