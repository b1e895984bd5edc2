/*
 * A list of strings with nothing beyond ArrayList's behavior.
 */
package JaldeFen;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
}
