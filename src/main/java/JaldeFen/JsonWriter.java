package JaldeFen;

import com.fasterxml.jackson.databind.node.TextNode;
import java.util.ArrayDeque;

/**
 * Writes a JSON document: objects, arrays, names and values, with the commas between them.
 */
public class JsonWriter {
  private StringBuilder json = new StringBuilder();
  /**
   * One entry per open object or array: true until its first member is written, then false. A
   * comma goes before every member but the first.
   */
  private ArrayDeque<Boolean> first = new ArrayDeque<Boolean>();
  private boolean afterName = false;

  private void beforeValue() {
    if (afterName) {
      afterName = false;
      return;
    }
    // At top level nothing is open, so no comma is written.
    if (!first.isEmpty()) {
      if (!first.pop()) {
        json.append(',');
      }
      first.push(false);
    }
  }

  public void beginObject() {
    beforeValue();
    json.append('{');
    first.push(true);
  }

  public void endObject() {
    // Does not check which of object or array was opened; closing with nothing open throws
    // NoSuchElementException.
    first.pop();
    json.append('}');
  }

  public void beginArray() {
    beforeValue();
    json.append('[');
    first.push(true);
  }

  public void endArray() {
    first.pop();
    json.append(']');
  }

  public void writeName(String name) {
    beforeValue();
    json.append(TextNode.valueOf(name).toString()).append(':');
    afterName = true;
  }

  /**
   * Writes a value: as a JSON string when type is 2, as it is (raw JSON) when type is 0.
   */
  public void writeValue(String value, int type) {
    beforeValue();
    // Any type but 2 appends the text raw, and a null value then appends the word null. Example:
    // beginObject, writeProperty("a","1",0), writeProperty("b","x",2), endObject gives
    // {"a":1,"b":"x"}.
    json.append(type == 2 ? TextNode.valueOf(value == null ? "" : value).toString() : value);
  }

  public void writeRaw(String value) {
    writeValue(value, 0);
  }

  public void writeProperty(String name, String value, int type) {
    writeName(name);
    writeValue(value, type);
  }

  public String getJson() {
    return json.toString();
  }
}
