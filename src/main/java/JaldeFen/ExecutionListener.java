package JaldeFen;

/**
 * Marks a statement that runs requests through a ResultFactory.
 */
public interface ExecutionListener {
}
