/*
 * Groups java.sql.Types codes: DATE, TIME and TIMESTAMP count as date types, and the integer,
 * decimal and floating-point codes as numeric.
 */
package JaldeFen;

import java.sql.Types;

public class TypeUtil {
    public static boolean isDateType(int type) {
        return type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP;
    }

    public static boolean isNumericType(int type) {
        // Codes not listed, such as VARCHAR or BIT, fall to false.
        switch (type) {
            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return true;
            default:
                return false;
        }
    }
}
