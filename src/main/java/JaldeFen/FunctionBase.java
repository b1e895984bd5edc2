/*
 * Holds a function's name, kind and allowed argument range, so subclasses can check the range
 * before evaluating.
 */
package JaldeFen;

/**
 * Base of a function: its name, its kind and the argument counts it accepts.
 */
public abstract class FunctionBase {
	protected String name;
	protected int kind;
	protected int minArgs;
	protected int maxArgs;

	public FunctionBase(String name, int kind, int minArgs, int maxArgs) {
		this.name = name;
		this.kind = kind;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
	}

	public abstract Object evaluate(EvalContext ctx, Object[] paras) throws Exception;

	protected void checkParams(Object[] paras) throws Exception {
		// A null array counts as zero arguments. With a range of 1 to 2, passing 0 or 3 arguments
		// raises an error naming the function.
		int count = paras == null ? 0 : paras.length;
		if (count < minArgs || count > maxArgs)
			throw ErrorFactory.create("Function", ErrorFactory.localize("Invalid number of arguments for {0}."), new Object[] { name });
	}

	protected boolean isNull(Object value) {
		return value == null;
	}
}
