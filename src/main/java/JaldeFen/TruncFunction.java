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

		BigDecimal b1;
		if (paras[0] instanceof BigDecimal)
			b1 = (BigDecimal)paras[0];
		else if (paras[0] instanceof String)
			b1 = new BigDecimal( (String)paras[0] );
		else if (paras[0] instanceof Double)
			b1 = BigDecimal.valueOf( ((Double)paras[0]).doubleValue() );
		else if (paras[0] instanceof Float)
			b1 = new BigDecimal( Float.toString((Float)paras[0]) );
		else if (paras[0] instanceof Long)
			b1 = new BigDecimal( ((Long)paras[0]).longValue() );
		else if (paras[0] instanceof Integer)
			b1 = new BigDecimal( ((Integer)paras[0]).intValue() );
		else if (paras[0] instanceof Short)
			b1 = new BigDecimal( ((Short)paras[0]).shortValue() );
		else throw ErrorFactory.create("Function", ErrorFactory.localize("The parameter is not a numeric."), new Object[0]);
		
		return b1.setScale(scale, RoundingMode.DOWN);
	}
}
