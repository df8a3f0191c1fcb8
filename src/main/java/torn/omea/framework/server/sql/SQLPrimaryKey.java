/*
 * Writes conditions on a table's key column into a query builder. The column is compared with an
 * id's key passed as a parameter, with the same column under another alias, or with a set of ids.
 */
package torn.omea.framework.server.sql;

import java.util.Collection;
import java.util.Iterator;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;

/**
 * The key column of a table, holding the keys of the pool's ids.
 */
public class SQLPrimaryKey {
    private final String columnName;

    public SQLPrimaryKey(String columnName) {
        this.columnName = columnName;
    }

    public void isEqual(SQLQueryBuilder builder, String alias, OmeaObjectId id) {
        builder.append(alias).append('.').append(columnName).append(" = ");
        // The id must be a SimplePool.Id, whose key is the value the column stores.
        builder.putParameter(((SimplePool.Id) id).getKey());
    }

    public void isEqual(SQLQueryBuilder builder, String alias, String otherAlias) {
        builder.append(alias).append('.').append(columnName).append(" = ").append(otherAlias).append('.').append(columnName);
    }

    /**
     * Writes <code>a.key in (?, ...) or a.key in (...)</code>, at most {@link SQLDatabase#IN_QUERY_MAX_SET_SIZE} ids in each list.
     */
    public void isOneOf(SQLQueryBuilder builder, String alias, Collection ids) {
        if (ids.isEmpty()) {
            // An empty set gives a condition that is always false, since an empty in () list is
            // not valid SQL.
            builder.append("0=1");
            return;
        }
        builder.append('(');
        int count = 0;
        for (Iterator i = ids.iterator(); i.hasNext(); count++) {
            // Every limit-th id closes the running list and opens a new one. With a limit of 2,
            // three ids give (a1.key in (?, ?) or a1.key in (?)).
            if (count % SQLDatabase.IN_QUERY_MAX_SET_SIZE == 0)
                builder.append(count == 0 ? "" : ") or ").append(alias).append('.').append(columnName).append(" in (");
            else
                builder.append(", ");
            builder.putParameter(((SimplePool.Id) i.next()).getKey());
        }
        builder.append("))");
    }
}
