package JaldeFen;

/**
 * The context a function is evaluated in, handed in by the caller.
 */
public class EvalContext {
}
