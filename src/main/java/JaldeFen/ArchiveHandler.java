/*
 * Subclass of BaseHandler that only forwards its DataSource to the base constructor.
 */
package JaldeFen;

class ArchiveHandler extends BaseHandler {
    public ArchiveHandler(DataSource dataSource) {
        super(dataSource);
    }
}
