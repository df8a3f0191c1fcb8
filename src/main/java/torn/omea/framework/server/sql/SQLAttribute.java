package torn.omea.framework.server.sql;

/**
 * Maps an attribute slot to a column. A null handler is chosen from the attribute's class when the table joins its database.
 */
public class SQLAttribute {
    private final String columnName;
    SQLTypeHandler handler;

    public SQLAttribute(String columnName, SQLTypeHandler handler) {
        this.columnName = columnName;
        this.handler = handler;
    }

    public String getColumnName() {
        return columnName;
    }

    public String columns() {
        return columnName;
    }

    public SQLTypeHandler getHandler() {
        return handler;
    }
}
