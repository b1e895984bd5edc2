/*
 * Wraps a parsed plain SELECT and turns its select list into column references, using the table
 * name for a "t.*" item, the bare column name for a column, and the expression's text otherwise.
 */
package JaldeFen;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * A parsed SELECT.
 */
public class SqlQuery extends SqlStatement {
    public SqlQuery(PlainSelect parsed) {
        super(parsed);
    }

    /**
     * The select list; a plain "*" is left out, so SELECT * gives an empty list.
     */
    public ColumnList getSelectColumns() {
        ColumnList columns = new ColumnList();
        for (SelectItem<?> item : ((PlainSelect) parsed).getSelectItems()) {
            Expression e = item.getExpression();
            // The alias is kept for plain columns and expressions, but a "t.*" item gets none.
            String alias = item.getAlias() == null ? null : item.getAlias().getName();
            // Order matters: "t.*" is matched before the bare "*" case, which is left out.
            if (e instanceof AllTableColumns)
                columns.add(new StarColumnRef(((AllTableColumns) e).getTable().getName()));
            else if (e instanceof Column)
                columns.add(new ColumnRef(((Column) e).getColumnName(), alias, null));
            else if (!(e instanceof AllColumns))
                columns.add(new ColumnRef(e.toString(), alias, null));
        }
        return columns;
    }
}
