/*
 * Implements TRUNC: after the parameter check, a null first argument yields null; otherwise a
 * numeric or numeric-string first argument is converted to BigDecimal and cut to the scale given
 * by the optional second argument, 0 by default.
 */
package JaldeFen;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TruncFunction extends FunctionBase {
	public TruncFunction() {
		super("TRUNC", 3, 1, 2);
	}

	@Override
	public Object evaluate(EvalContext ctx, Object[] paras) throws Exception {
		checkParams(paras);

		if (isNull(paras[0])) return null;

		int scale = 0;
		if (paras.length > 1)
			scale = TypeConverter.toInt(paras[1], 0);

		BigDecimal number;
		if (paras[0] instanceof BigDecimal)
			number = (BigDecimal)paras[0];
		else if (paras[0] instanceof String)
			number = new BigDecimal( (String)paras[0] );
		else if (paras[0] instanceof Double)
			number = BigDecimal.valueOf( ((Double)paras[0]).doubleValue() );
		else if (paras[0] instanceof Float)
			number = new BigDecimal( Float.toString((Float)paras[0]) );
		else if (paras[0] instanceof Long)
			number = new BigDecimal( ((Long)paras[0]).longValue() );
		else if (paras[0] instanceof Integer)
			number = new BigDecimal( ((Integer)paras[0]).intValue() );
		else if (paras[0] instanceof Short)
			number = new BigDecimal( ((Short)paras[0]).shortValue() );
		else throw ErrorFactory.create("Function", ErrorFactory.localize("The parameter is not a numeric."), new Object[0]);
		
		// DOWN drops digits toward zero: -2.567 at scale 1 gives -2.5, and 1234 at scale -2 gives
		// 1.2E+3.
		return number.setScale(scale, RoundingMode.DOWN);
	}
}
