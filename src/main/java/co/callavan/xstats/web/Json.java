/*
 * Builds JSON text in one growing buffer through chained calls. The comma flag records whether the
 * last thing written was a finished value or closed container, so the next value, key, object or
 * array gets a comma first. Openers and keys clear the flag; values and closers set it. Nothing
 * checks nesting or keys: callers must pair object with end and array with endArray, and toString
 * returns whatever is written so far.
 */
package co.callavan.xstats.web;

import co.callavan.xstats.core.text.Quoted;

/**
 * A tiny JSON writer: just enough to emit the REST API's documents. String escaping is the
 * one piece of JSON every hand-rolled emitter gets wrong; everything else is punctuation.
 */
public final class Json {

  private final StringBuilder out = new StringBuilder(256);
  private boolean comma;

  public Json object() {
    separate();
    out.append('{');
    comma = false;
    return this;
  }

  public Json end() {
    out.append('}');
    comma = true;
    return this;
  }

  public Json array() {
    separate();
    out.append('[');
    comma = false;
    return this;
  }

  public Json endArray() {
    out.append(']');
    comma = true;
    return this;
  }

  public Json key(String name) {
    separate();
    string(name);
    out.append(':');
    comma = false;
    return this;
  }

  public Json value(String text) {
    separate();
    // A null string becomes the JSON literal null, never an empty quoted string.
    if (text == null) out.append("null");
    else string(text);
    comma = true;
    return this;
  }

  public Json value(long number) {
    separate();
    out.append(number);
    comma = true;
    return this;
  }

  public Json value(boolean bool) {
    separate();
    out.append(bool);
    comma = true;
    return this;
  }

  public Json field(String name, String text) {
    return key(name).value(text);
  }

  public Json field(String name, long number) {
    return key(name).value(number);
  }

  public Json field(String name, boolean bool) {
    return key(name).value(bool);
  }

  /**
   * After an opening brace, bracket or colon the flag is false, so the first member of a container
   * and a value after its key get no comma.
   */
  private void separate() {
    if (comma) out.append(',');
  }

  private void string(String text) {
    Quoted.append(out, text);
  }

  @Override
  public String toString() {
    return out.toString();
  }
}
