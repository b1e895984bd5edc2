package JaldeFen;

/**
 * A handler that works on one DataSource.
 */
class BaseHandler {
    /**
     * The source given to the constructor, shared with subclasses.
     */
    protected DataSource dataSource;

    public BaseHandler(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
