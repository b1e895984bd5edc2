package JaldeFen;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON response into response items: an array gives one item a record, an object one
 * item. Each item holds the record's fields, an array field as comma-joined text, and the values
 * that the JSONResponsePath / JSONResponseAttrName pairs of the properties select.
 */
public class ResultFormatter {
    public List<ResponseWriter> format(String json, ResponseWriter properties) throws DataConversionException {
        JsonNode root;

        try {
            root = new ObjectMapper().readTree(json);
        } catch (Exception e) {
            throw new DataConversionException(e);
        }

        List<ResponseWriter> items = new ArrayList<ResponseWriter>();
        if (root.isArray()) {
            for (JsonNode record : root)
                items.add(formatRecord(record, properties));
        } else {
            items.add(formatRecord(root, properties));
        }

        return items;
    }

    private ResponseWriter formatRecord(JsonNode record, ResponseWriter properties) {
        ResponseWriter item = new ResponseWriter();

        Iterator<Map.Entry<String, JsonNode>> fields = record.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            item.add(field.getKey(), toText(field.getValue()));
        }

        for (int i = 0; i < properties.count("JSONResponsePath") && i < properties.count("JSONResponseAttrName"); i++) {
            JsonNode node = select(record, properties.get("JSONResponsePath", i));
            String name = properties.get("JSONResponseAttrName", i);

            if (node != null && node.isArray()) {
                for (JsonNode element : node)
                    item.add(name, toText(element));
            } else if (node != null && !node.isMissingNode()) {
                item.add(name, toText(node));
            }
        }

        return item;
    }

    // A path such as "/json/inserted_hashes[0]" or "name"; array items are counted from 0.
    private static JsonNode select(JsonNode node, String path) {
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
