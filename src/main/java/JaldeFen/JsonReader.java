package JaldeFen;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

/**
 * Reads a JSON document by paths such as "/json/value/[2]/id": "/json" is the document, a name
 * selects an object's field and "[i]" an array's item, counted from 1.
 */
public class JsonReader {
  private String input = "";
  private JsonNode root;
  private JsonNode current = MissingNode.getInstance();
  private boolean buffered;

  public void setInput(String json) {
    // Null is kept as "". Clearing root makes the next find parse the new input.
    input = (json == null ? "" : json);
    root = null;
    current = MissingNode.getInstance();
  }

  public void load(String json) {
    setInput(json);
  }

  public void setBuffered(boolean value) {
    buffered = value;
  }

  /**
   * Parses the input; text that is not JSON ends in a ServiceException.
   */
  public void parse() {
    try {
      root = new ObjectMapper().readTree(input);
    }
    catch (Exception e) {
      throw new ServiceException(600, "Invalid JSON: " + e.getMessage());
    }
    // A null tree throws no parse error, so it is refused here apart from the catch.
    if (root == null) {
      throw new ServiceException(600, "Invalid JSON: the response is empty.");
    }
    current = root;
  }

  /**
   * The node at a path, or a missing node; the input is parsed first if it was not.
   */
  public JsonNode find(String path) {
    if (root == null) {
      parse();
    }
    JsonNode node = root;
    // "/json" and empty parts are skipped, so leading or doubled slashes change nothing. Example:
    // "/json/value/[2]/id" steps to value, item index 1, then id.
    for (String part : (path.startsWith("/json") ? path.substring(5) : path).split("/")) {
      if (part.isEmpty()) {
        continue;
      }
      if (part.startsWith("[") && part.endsWith("]")) {
        // "[0]" asks for index -1, which path() answers with a missing node. Text that is not a
        // number in brackets throws NumberFormatException.
        node = node.path(Integer.parseInt(part.substring(1, part.length() - 1)) - 1);
      }
      else {
        node = node.path(part);
      }
    }
    return node;
  }

  public boolean exists(String path) {
    try {
      return !find(path).isMissingNode();
    }
    catch (ServiceException e) {
      return false;
    }
  }

  /**
   * Selects the node at a path; a path that is not there ends in a ServiceException.
   */
  public void select(String path) {
    JsonNode node = find(path);
    if (node.isMissingNode()) {
      throw new ServiceException(600, "JSON path not found: " + path);
    }
    // A failed select leaves the earlier selection in place.
    current = node;
  }

  public JsonNode getSelected() {
    return current;
  }

  /**
   * The selected value: a string or number as text, an object or array as JSON, null as "".
   */
  public String getText() {
    if (current.isMissingNode() || current.isNull()) {
      return "";
    }
    return current.isValueNode() ? current.asText() : current.toString();
  }
}
