/*
 * Reads facts from a parsed INSERT, UPDATE, DELETE or plain SELECT: the target table, the columns
 * a write sets with their literal values, and the embedded SELECT that supplies rows for a bulk
 * write. Each query method tests the statement's concrete type and returns null or an empty list
 * for kinds it does not handle.
 */
package JaldeFen;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

/**
 * A parsed SQL statement: its table, the columns a write assigns, and the query a bulk write takes
 * its rows from.
 */
public class SqlStatement {
    protected Statement parsed;

    public SqlStatement(Statement parsed) {
        this.parsed = parsed;
    }

    public Statement getParsed() {
        return parsed;
    }

    /**
     * A SELECT yields a table only when its FROM item is a plain table; a sub-select or other FROM
     * item gives null.
     */
    public TableRef getTable() {
        Table table = null;
        if (parsed instanceof Insert)
            table = ((Insert) parsed).getTable();
        else if (parsed instanceof Update)
            table = ((Update) parsed).getTable();
        else if (parsed instanceof Delete)
            table = ((Delete) parsed).getTable();
        else if (parsed instanceof PlainSelect && ((PlainSelect) parsed).getFromItem() instanceof Table)
            table = (Table) ((PlainSelect) parsed).getFromItem();
        return table == null ? null : new TableRef(table);
    }

    public String getTableName() {
        TableRef table = getTable();
        return table == null ? null : table.getName();
    }

    /**
     * The columns an INSERT ... VALUES or an UPDATE ... SET assigns, each with its value.
     */
    public ColumnList getColumns() {
        ColumnList columns = new ColumnList();
        if (parsed instanceof Insert) {
            Insert insert = (Insert) parsed;
            ExpressionList<?> values = null;
            // For multi-row VALUES such as (1,'a'),(2,'b') the elements are themselves row lists,
            // so only the first row is used; column 1 then gets 'a'.
            if (insert.getSelect() instanceof Values) {
                values = ((Values) insert.getSelect()).getExpressions();
                if (!values.isEmpty() && values.get(0) instanceof ExpressionList)
                    values = (ExpressionList<?>) values.get(0);
            }
            // Columns come from the column list; a column with no matching value position gets a
            // null value.
            for (int i = 0; i < insert.getColumns().size(); i++) {
                Expression value = values != null && i < values.size() ? (Expression) values.get(i) : null;
                columns.add(new ColumnRef(insert.getColumns().get(i).getColumnName(), null, value == null ? null : new ColumnValue(value)));
            }
        } else if (parsed instanceof Update) {
            for (UpdateSet set : ((Update) parsed).getUpdateSets()) {
                for (int i = 0; i < set.getColumns().size(); i++) {
                    Expression value = i < set.getValues().size() ? (Expression) set.getValues().get(i) : null;
                    // A sub-select value is not a literal, so its column carries no value here and
                    // getSourceQuery supplies the rows instead.
                    boolean literal = value != null && !(value instanceof ParenthesedSelect);
                    columns.add(new ColumnRef(set.getColumns().get(i).getColumnName(), null, literal ? new ColumnValue(value) : null));
                }
            }
        }
        return columns;
    }

    /**
     * The query whose rows a bulk write sends: INSERT ... SELECT, UPDATE ... SET (...) = (SELECT ...)
     * or DELETE ... WHERE EXISTS (SELECT ...); null for a single-row write.
     */
    public SqlQuery getSourceQuery() {
        Object source = null;
        if (parsed instanceof Insert)
            source = ((Insert) parsed).getSelect();
        else if (parsed instanceof Update) {
            // If several SET groups have a sub-select, the last one found wins.
            for (UpdateSet set : ((Update) parsed).getUpdateSets())
                if (!set.getValues().isEmpty() && set.getValues().get(0) instanceof ParenthesedSelect)
                    source = set.getValues().get(0);
        } else if (parsed instanceof Delete && ((Delete) parsed).getWhere() instanceof ExistsExpression)
            source = ((ExistsExpression) ((Delete) parsed).getWhere()).getRightExpression();
        // Unwraps the parentheses so a "(SELECT ...)" source reaches the PlainSelect check.
        if (source instanceof ParenthesedSelect)
            source = ((ParenthesedSelect) source).getSelect();
        // Any other source, such as VALUES or a set operation, gives null, just as a single-row
        // write does.
        return source instanceof PlainSelect ? new SqlQuery((PlainSelect) source) : null;
    }
}
