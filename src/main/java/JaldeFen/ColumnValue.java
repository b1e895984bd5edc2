package JaldeFen;

import java.sql.Types;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.schema.Column;

/**
 * A value written to a column, as the statement gives it.
 */
public class ColumnValue {
    /**
     * Only the literal node types below are recognised; anything else is OTHER or VARCHAR.
     */
    private Expression expression;

    public ColumnValue(Expression expression) {
        this.expression = expression;
    }

    public ValueKind getKind() {
        // A true or false literal parses as a Column, so it is OTHER here even though getType
        // calls it BOOLEAN.
        if (expression instanceof NullValue)
            return ValueKind.NULL;
        if (expression instanceof StringValue)
            return ValueKind.STRING;
        if (expression instanceof LongValue || expression instanceof DoubleValue)
            return ValueKind.NUMBER;
        return ValueKind.OTHER;
    }

    /**
     * The java.sql.Types type of the literal.
     */
    public int getType() {
        if (expression instanceof LongValue)
            return Types.BIGINT;
        if (expression instanceof DoubleValue)
            return Types.DOUBLE;
        if (expression instanceof NullValue)
            return Types.NULL;
        // JSqlParser reads a true or false literal as a column name.
        if (expression instanceof Column && ("true".equalsIgnoreCase(expression.toString()) || "false".equalsIgnoreCase(expression.toString())))
            return Types.BOOLEAN;
        // String literals and every other expression count as VARCHAR.
        return Types.VARCHAR;
    }

    /**
     * The value's text: a string without its quotes; the format is not used yet.
     */
    public String getText(String format) {
        // Other nodes give their SQL text; for example, 12.5 stays "12.5" and a null literal gives
        // "NULL".
        if (expression instanceof StringValue)
            return ((StringValue) expression).getValue();
        return expression.toString();
    }
}
