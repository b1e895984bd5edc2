package JaldeFen;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON response into response items: an array gives one item a record, an object one
 * item. Each item holds the record's fields, an array field as comma-joined text unless
 * FlattenArrays or FlattenObjects splits it, and the values that the JSONResponsePath /
 * JSONResponseAttrName pairs of the properties select.
 */
public class ResultFormatter {
    public List<ResponseWriter> format(String json, ResponseWriter properties) throws DataConversionException {
        JsonNode root;

        try {
            root = new ObjectMapper().readTree(json);
        } catch (Exception e) {
            throw new DataConversionException(e);
        }

        // Only the records of a query are flattened; a write's response object stays as it is.
        boolean objects = StringUtil.toBoolean(properties.get("FlattenObjects"), false);
        // 0, also when unset, splits no array.
        int arrays = StringUtil.toInt(properties.get("FlattenArrays"), 0);
        List<ResponseWriter> items = new ArrayList<ResponseWriter>();
        // [{"a":1},{"a":2}] gives two items; {"inserted_hashes":[1,2]} gives one item whose
        // inserted_hashes is "1,2".
        if (root.isArray()) {
            for (JsonNode record : root)
                items.add(formatRecord(record, properties, objects, arrays));
        } else {
            items.add(formatRecord(root, properties, false, 0));
        }

        return items;
    }

    private ResponseWriter formatRecord(JsonNode record, ResponseWriter properties, boolean objects, int arrays) {
        ResponseWriter item = new ResponseWriter();

        // A record that is not an object has no fields, so only the path values below fill its
        // item.
        Iterator<Map.Entry<String, JsonNode>> fields = record.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            addField(item, field.getKey(), field.getValue(), objects, arrays);
        }

        // Paths and names pair by position; a path or name with no partner is ignored.
        for (int i = 0; i < properties.count("JSONResponsePath") && i < properties.count("JSONResponseAttrName"); i++) {
            JsonNode node = select(record, properties.get("JSONResponsePath", i));
            String name = properties.get("JSONResponseAttrName", i);

            // Each element of an array is added as its own value, so the name can hold several. A
            // missing node adds nothing, and JSON null adds a null value.
            if (node != null && node.isArray()) {
                for (JsonNode element : node)
                    item.add(name, toText(element));
            } else if (node != null && !node.isMissingNode()) {
                item.add(name, toText(node));
            }
        }

        return item;
    }

    // With objects, each field of an object comes out as "name.field"; with arrays N above 0, the
    // first N elements of an array as "name.0" to "name.N-1".
    private static void addField(ResponseWriter item, String name, JsonNode value, boolean objects, int arrays) {
        if (objects && value.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = value.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                addField(item, name + "." + field.getKey(), field.getValue(), objects, arrays);
            }
        } else if (arrays > 0 && value.isArray()) {
            // Elements past N are dropped: with N = 2, [7,8,9] gives tags.0 = 7 and tags.1 = 8
            // only.
            for (int i = 0; i < arrays && i < value.size(); i++)
                addField(item, name + "." + i, value.get(i), objects, arrays);
        } else {
            item.add(name, toText(value));
        }
    }

    // A path such as "/json/inserted_hashes[0]" or "name"; array items are counted from 0.
    private static JsonNode select(JsonNode node, String path) {
        // The index is counted from 0, unlike JsonReader's. A step that is not there gives a
        // missing node, not an error. A bracket that does not hold a number throws
        // NumberFormatException.
        for (String part : path.replaceFirst("^/?json/", "").split("/")) {
            int bracket = part.indexOf('[');
            String name = bracket >= 0 ? part.substring(0, bracket) : part;

            if (name.length() > 0)
                node = node.path(name);
            if (bracket >= 0)
                node = node.path(Integer.parseInt(part.substring(bracket + 1, part.length() - 1)));
        }

        return node;
    }

    /**
     * JSON null gives null, not "null", and an object gives its JSON text.
     */
    private static String toText(JsonNode node) {
        if (node.isNull())
            return null;
        if (node.isArray()) {
            StringBuilder sb = new StringBuilder();
            for (JsonNode element : node)
                sb.append(sb.length() > 0 ? "," : "").append(toText(element));
            return sb.toString();
        }
        return node.isValueNode() ? node.asText() : node.toString();
    }
}
