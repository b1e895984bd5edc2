package JaldeFen;

/**
 * Receives each response item of a request that ResultFactory.run sent.
 */
public interface ResultProcessor {
    /**
     * Called once for each response item of the request.
     */
    void processResult(ResponseWriter response) throws HarperDbException;
}
