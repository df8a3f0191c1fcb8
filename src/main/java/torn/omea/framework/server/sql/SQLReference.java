package torn.omea.framework.server.sql;

/**
 * Maps a reference slot to the column that holds the key of the referenced row. Opening the reference, or the reversed
 * one, starts a nested <code>exists (select ...</code> under a new alias, with the filter of the table it selects from;
 * closing it ends that scope.
 */
public class SQLReference {
    private final SQLTable table;
    private final String slot;
    final String columnName;

    public SQLReference(SQLTable table, String slot, String columnName) {
        this.table = table;
        this.slot = slot;
        this.columnName = columnName;
    }

    /**
     * From a row of this table to the row it references:
     * <code>exists (select * from target a2 where a2.key = a1.column and (filter) and (</code>
     */
    public void openReference(SQLQueryBuilder builder) {
        String source = builder.getCurrentAlias();
        SQLTable target = table.owner.getTable(table.pool.getReferencedPool(slot));
        String alias = builder.openAlias();
        builder.append("exists (select * from ").append(target.getTableName()).append(' ').append(alias).append(" where ").
                append(alias).append('.').append(target.keyColumn).append(" = ").
                append(source).append('.').append(columnName).append(" and ");
        appendFilter(builder, target);
    }

    public void closeReference(SQLQueryBuilder builder) {
        builder.append("))");
        builder.closeAlias();
    }

    /**
     * From a referenced row to the rows of this table that reference it:
     * <code>exists (select * from table a2 where a2.column = a1.key and (filter) and (</code>
     */
    public void openReversedReference(SQLQueryBuilder builder) {
        String target = builder.getCurrentAlias();
        SQLTable targetTable = table.owner.getTable(table.pool.getReferencedPool(slot));
        String alias = builder.openAlias();
        builder.append("exists (select * from ").append(table.getTableName()).append(' ').append(alias).append(" where ").
                append(alias).append('.').append(columnName).append(" = ").
                append(target).append('.').append(targetTable.keyColumn).append(" and ");
        appendFilter(builder, table);
    }

    public void closeReversedReference(SQLQueryBuilder builder) {
        closeReference(builder);
    }

    private static void appendFilter(SQLQueryBuilder builder, SQLTable table) {
        if (table.getFilter() != null)
            builder.append('(').append(table.getFilter()).append(") and ");
        builder.append('(');
    }

    public void isNull(SQLQueryBuilder builder) {
        builder.append(builder.getCurrentAlias()).append('.').append(columnName).append(" is null");
    }
}
