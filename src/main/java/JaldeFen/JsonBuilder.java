/*
 * Builds a JSON object tree from slash-separated paths and serializes it in toString. Each put
 * walks from root, reusing or creating objects for plain names and arrays for names with a
 * zero-based [i] index, and toNode types the text value by JsonValueType. The tree persists across
 * calls, so a repeated path overwrites its earlier value.
 */
package JaldeFen;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.math.BigDecimal;

/**
 * Builds a JSON document from path-value pairs such as "/json/records[2]/name".
 */
public class JsonBuilder {
    private ObjectNode root = JsonNodeFactory.instance.objectNode();
    private boolean arrayMode = false;
    private boolean compactArrays = false;
    private boolean prettyPrint = false;

    public void setArrayMode(boolean value) {
        arrayMode = value;
    }

    public void setCompactArrays(boolean value) {
        compactArrays = value;
    }

    public void setPrettyPrint(boolean value) {
        prettyPrint = value;
    }

    public void put(String path, String value, int type) {
        String[] parts = path.replaceFirst("^/json/", "").split("/");
        JsonNode node = root;

        for (int i = 0; i < parts.length; i++) {
            String name = parts[i];
            int index = -1;
            int bracket = name.indexOf('[');

            if (bracket >= 0) {
                // The index is zero-based and read from between the brackets: "records[2]" gives
                // name "records" and index 2.
                index = Integer.parseInt(name.substring(bracket + 1, name.length() - 1));
                name = name.substring(0, bracket);
            }

            boolean last = i == parts.length - 1;
            ObjectNode parent = (ObjectNode) node;

            if (index < 0) {
                if (last)
                    parent.set(name, toNode(value, type));
                else
                    node = parent.has(name) ? parent.get(name) : parent.putObject(name);
                continue;
            }

            // Example: in an empty tree, "/json/records[2]/name" pads records to three nulls,
            // replaces item 2 with an object and sets its name; with compact arrays the item goes
            // at index 0 instead.
            ArrayNode array = parent.has(name) ? (ArrayNode) parent.get(name) : parent.putArray(name);
            // Compact arrays leave no gap for an index with no value: the item goes at the end.
            if (compactArrays && index > array.size())
                index = array.size();
            while (array.size() <= index)
                array.addNull();
            if (last)
                array.set(index, toNode(value, type));
            else {
                // A null padding slot or a scalar here is replaced by an empty object so the walk
                // can descend into it.
                if (!array.get(index).isObject())
                    array.set(index, JsonNodeFactory.instance.objectNode());
                node = array.get(index);
            }
        }
    }

    private static JsonNode toNode(String value, int type) {
        JsonNodeFactory f = JsonNodeFactory.instance;
        if (type == JsonValueType.NULL || value == null)
            return f.nullNode();
        if (type == JsonValueType.NUMBER) {
            BigDecimal d = new BigDecimal(value.trim());
            // A non-positive scale means no fractional digits, so "12" and "1E3" become the
            // integers 12 and 1000 while "1.50" stays a decimal.
            return d.scale() <= 0 ? f.numberNode(d.toBigInteger()) : f.numberNode(d);
        }
        if (type == JsonValueType.BOOLEAN)
            return f.booleanNode(Boolean.parseBoolean(value.trim()));
        return f.textNode(value);
    }

    @Override
    public String toString() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return prettyPrint ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(root) : mapper.writeValueAsString(root);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
