package JaldeFen;

/**
 * Uses each part of the library once and prints what came back.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		TruncFunction trunc = new TruncFunction();
		System.out.println("TRUNC(123.456, 2) = " + trunc.evaluate(new EvalContext(), new Object[] { 123.456, 2 }));
		System.out.println("TRUNC(-7.89) = " + trunc.evaluate(new EvalContext(), new Object[] { -7.89 }));
	}
}
