/*
 * A list of the archive's folders, adding no members to ArrayList.
 */
package JaldeFen;

import java.util.ArrayList;

class FolderList extends ArrayList<Folder> {
}
