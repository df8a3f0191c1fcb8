/*
 * Registers one SQLTable per OmeaPool and turns Query trees into SQL WHERE clauses appended to a
 * SQLQueryBuilder. The read and count builders come from the pool's table. addWhereClause then
 * adds the table filter and calls appendSQLCondition, which recurses over the query's type.
 * Reference paths become joins: each condition opens an alias tree before it writes SQL and closes
 * it in mirrored order afterwards. Row reading and insert, update or delete are passed to the
 * pool's table. Java classes are mapped to type handlers, and the handlers that depend on the
 * database dialect are left to subclasses.
 */
package torn.omea.framework.server.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.FixedValue;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.functions.Reference;
import torn.omea.framework.queries.AfterDate;
import torn.omea.framework.queries.Alternative;
import torn.omea.framework.queries.AttributeCompare;
import torn.omea.framework.queries.BeforeDate;
import torn.omea.framework.queries.Conjunction;
import torn.omea.framework.queries.ExistsQuery;
import torn.omea.framework.queries.FixedQuery;
import torn.omea.framework.queries.IdentityBranching;
import torn.omea.framework.queries.IsEqual;
import torn.omea.framework.queries.IsLike;
import torn.omea.framework.queries.Negative;
import torn.omea.framework.queries.NullReference;
import torn.omea.framework.queries.ObjectIdentities;
import torn.omea.framework.queries.ObjectIdentity;
import torn.omea.framework.queries.RemoteQuery;
import torn.omea.framework.utils.State;

public abstract class SQLDatabase {
    public static final int IN_QUERY_MAX_SET_SIZE = 50;

    /**
     * Maps each OmeaPool to the SQLTable added for it; getTable returns null for a pool never
     * passed to addTable.
     */
    private HashMap pools = new HashMap();

    public SQLTable getTable(OmeaPool pool) {
        return (SQLTable) pools.get(pool);
    }

    /**
     * Gets SQLReference which maps specified reference
     *
     * @param ref reference for which the SQLReference should be found
     */
    public SQLReference getSQLReference(Reference ref) {
        // Finds the table of the pool that the reference's source yields, then that table's mapper
        // for the reference slot.
        return getTable(ref.getSource().getResultPool()).getReferenceMapper(ref.getSlot());
    }

    public void addTable(SQLTable mapping) {
        // Keyed by the table's own pool, so adding a second table for the same pool replaces the
        // first.
        pools.put(mapping.getPool(), mapping);
        // Links the table back to this database so it can reach the shared lookups.
        mapping.setOwner(this);
    }

    /**
     * Builds SQL query for
     * select id from table where ...
     * <p/>
     * If table has a filter attached, then makes
     * <p/>
     * select id from table where (filter) and (...)
     */
    public SQLQueryBuilder getSQLQueryBuilderForRead(Query query) throws OmeaException {
        // The table must already be registered for the query's pool; the builder starts with the
        // table's own select text and gets the WHERE clause appended.
        SQLTable table = getTable(query.getPool());
        SQLQueryBuilder builder = table.getSQLQueryBuilderForRead();
        addWhereClause(builder, table, query);
        return builder;
    }

    /**
     * See {@link SQLDatabase#getSQLQueryBuilderForRead}
     *
     * @param query query to build the plan
     * @return SQLQueryBuilder
     */
    public SQLQueryBuilder getSQLQueryBuilderForCount(Query query) throws OmeaException {
        SQLTable table = getTable(query.getPool());
        SQLQueryBuilder builder = table.getSQLQueryBuilderForCount();
        addWhereClause(builder, table, query);
        return builder;
    }

    /**
     * "select id from table where..." will be extended
     */
    private void addWhereClause(SQLQueryBuilder builder, SQLTable table, Query query) throws OmeaException {
        // The filter and the condition are each wrapped in parentheses so an "or" inside either
        // cannot bind across the "and": filter "a or b" with condition x gives " where (a or b)
        // and (x)".
        builder.append(" where ");
        String filter = table.getFilter();
        if (filter != null)
            builder.append('(').append(filter).append(") and (");
        appendSQLCondition(builder, query);
        if (filter != null)
            builder.append(')');
    }

    /**
     * The default returns null; dialect subclasses override this to wrap the column name in their
     * upper-case function for case-insensitive LIKE.
     */
    public String toUpper(String columnName) {
        return null; // by default there is no "upper" function
    }

    /**
     * Returns the text unchanged by default; subclasses may escape it for their dialect, as the
     * LIKE escape character is passed through here.
     */
    public String toDBString(String text) {
        return text;
    }

    /**
     * Dispatches on the concrete query class and writes SQL recursively. Composite queries
     * parenthesise each operand, so Conjunction(A, Negative(B)) gives "(A) and (not (B))" whatever
     * the operands contain. An unknown query class raises OmeaException, leaving the builder
     * partly written.
     */
    private void appendSQLCondition(SQLQueryBuilder builder, Query query) throws OmeaException {
        if (query instanceof Conjunction) {
            builder.append('(');
            appendSQLCondition(builder, ((Conjunction) query).getA());
            builder.append(") and (");
            appendSQLCondition(builder, ((Conjunction) query).getB());
            builder.append(')');

        } else if (query instanceof Alternative) {
            builder.append('(');
            appendSQLCondition(builder, ((Alternative) query).getA());
            builder.append(") or (");
            appendSQLCondition(builder, ((Alternative) query).getB());
            builder.append(')');

        } else if (query instanceof ObjectIdentity) {
            SQLPrimaryKey keyMapper = getTable(query.getPool()).getKeyMapper();
            // Compares the primary key columns under the alias that is current at this point of
            // the join tree.
            keyMapper.isEqual(builder, builder.getCurrentAlias(), ((ObjectIdentity) query).getId());

        } else if (query instanceof ObjectIdentities) {
            SQLPrimaryKey keyMapper = getTable(query.getPool()).getKeyMapper();
            keyMapper.isOneOf(builder, builder.getCurrentAlias(), ((ObjectIdentities) query).getIds());
        } else if (query instanceof FixedQuery) {
            // The fixed query is evaluated once with null arguments, and its answer is written as
            // an always-true or always-false SQL condition.
            builder.append(((FixedQuery) query).fits(null, null) ? "1=1" : "0=1");

        } else if (query instanceof Negative) {
            builder.append("not (");
            appendSQLCondition(builder, ((Negative) query).getA());
            builder.append(')');

        } else if (query instanceof IsLike) {
            IsLike like = (IsLike) query;
            Attribute attr = like.getExp();
            // Joins along the attribute's reference path so that the attribute's table becomes the
            // current alias; the close below must mirror this open.
            openAliasTree(builder, attr.getSource(), false);
            SQLAttribute attribute = getTable(attr.getSource().getResultPool()).getAttributeMapper(attr.getSlot());
            if (like.isCaseSensitive()) {
                builder.
                        append(attribute.getColumnName()).
                        append(" like ");
                builder.putParameter(like.getTemplate());
                // Declares backslash as the LIKE escape character, passed through toDBString for
                // dialects that need it written differently inside a literal.
                builder.append(" escape '").append(toDBString("\\")).append("'");
            } else {
                builder.
                        append(toUpper(attribute.getColumnName())).
                        append(" like ");
                // Case-insensitive matching upper-cases the template in Java and the column
                // through toUpper, so both sides compare in upper case.
                builder.putParameter(like.getTemplate().toUpperCase());
                builder.append(" escape '").append(toDBString("\\")).append("'");
            }
            closeAliasTree(builder, attr.getSource(), false);

        } else if (query instanceof IdentityBranching) {
            IdentityBranching equality = (IdentityBranching) query;
            Reference left = equality.getLeft();
            Reference right = equality.getRight();

            // Saves the alias in use before the left path is joined, so that alias can be restored
            // after both paths are opened.
            String lastAlias = builder.getCurrentAlias();

            openAliasTree(builder, left, false);
            // After the left path is open, lastAlias takes what switchAliasManually returns, and
            // the comparison below uses it as the left end's alias. The right path is then opened
            // from the saved alias.
            lastAlias = builder.switchAliasManually(lastAlias);

            openAliasTree(builder, right, false);
            getTable(left.getResultPool()).getKeyMapper().isEqual(builder, lastAlias, builder.getCurrentAlias());

            // Closing runs in reverse: the right path first, then the alias is switched back, then
            // the left path.
            closeAliasTree(builder, right, false);
            builder.switchAliasManually(lastAlias);
            closeAliasTree(builder, left, false);

        } else if (query instanceof AttributeCompare) {
            AttributeCompare compare = (AttributeCompare) query;

            Attribute left = compare.getLeft();
            OmeaFunctionModel right = compare.getRight();

            // Uses the same alias juggling as IdentityBranching: the left attribute's alias is
            // kept in lastAlias, and the right attribute's path is opened from the starting alias.
            String lastAlias = builder.getCurrentAlias();

            openAliasTree(builder, left.getSource(), false);
            lastAlias = builder.switchAliasManually(lastAlias);

            if (right instanceof Attribute)
                openAliasTree(builder, ((Attribute) right).getSource(), false);

            SQLAttribute attribute = getTable(left.getSource().getResultPool()).getAttributeMapper(left.getSlot());

            builder.append(lastAlias).append('.').append(attribute.columns());

            // The operator comes from the concrete subclass: IsEqual gives "=", BeforeDate gives
            // "<" or "<=", and AfterDate gives ">" or ">=" depending on canBeEqual.
            if (query instanceof IsEqual)
                builder.append('=');
            if (query instanceof BeforeDate)
                builder.append(((BeforeDate) query).canBeEqual() ? "<=" : "<");
            if (query instanceof AfterDate)
                builder.append(((AfterDate) query).canBeEqual() ? ">=" : ">");
            if (right instanceof Attribute) {
                attribute = getTable(((Attribute) right).getSource().getResultPool()).
                        getAttributeMapper(((Attribute) right).getSlot());
                builder.append(builder.getCurrentAlias()).append('.').append(attribute.columns());
            } else
                attribute.getHandler().formatValue(((FixedValue) right).getValue(), builder);

            if (right instanceof Attribute)
                closeAliasTree(builder, ((Attribute) right).getSource(), false);

            builder.switchAliasManually(lastAlias);
            closeAliasTree(builder, left.getSource(), false);

        } else if (query instanceof RemoteQuery) {
            RemoteQuery remote = (RemoteQuery) query;
            // Evaluates the remote query under the aliases reached by following the path, then
            // closes the joins.
            openAliasTree(builder, remote.getPath(), false);
            appendSQLCondition(builder, remote.getRemote());
            closeAliasTree(builder, remote.getPath(), false);

        } else if (query instanceof ExistsQuery) {
            ExistsQuery exists = (ExistsQuery) query;
            // Exists paths are opened reversed, so the reference is opened before its source.
            openAliasTree(builder, exists.getPath(), true);
            appendSQLCondition(builder, exists.getExistsQuery());
            closeAliasTree(builder, exists.getPath(), true);
        } else if (query instanceof NullReference) {
            Reference ref = ((NullReference) query).getPath();
            // Asks the reference mapper of the reference's own pool to write the null test.
            getTable(ref.getPool()).getReferenceMapper(ref.getSlot()).isNull(builder);
        } else
            throw new OmeaException("Unsupported query: " + query.getClass().getName());
    }

    /**
     * Recurses down a chain of references. Non-reversed, it opens the innermost source first, so
     * for the path a then b it opens a and then b. Reversed, it opens b and then a. An expression
     * that is not a Reference opens nothing, which ends the recursion.
     */
    private void openAliasTree(SQLQueryBuilder builder, OmeaIdFunction exp, boolean reversed) {
        if (exp instanceof Reference) {
            Reference reference = (Reference) exp;
            if (reversed) {
                getSQLReference(reference).openReversedReference(builder);
                openAliasTree(builder, reference.getSource(), reversed);
            } else {
                openAliasTree(builder, reference.getSource(), reversed);
                getSQLReference(reference).openReference(builder);
            }
        }
    }

    /**
     * Mirrors openAliasTree exactly: non-reversed closes b and then a, and reversed closes a and
     * then b. The builder's alias stack unwinds in the order it was built.
     */
    private void closeAliasTree(SQLQueryBuilder builder, OmeaIdFunction exp, boolean reversed) {
        if (exp instanceof Reference) {
            Reference reference = (Reference) exp;
            if (reversed) {
                closeAliasTree(builder, reference.getSource(), reversed);
                getSQLReference(reference).closeReversedReference(builder);
            } else {
                getSQLReference(reference).closeReference(builder);
                closeAliasTree(builder, reference.getSource(), reversed);
            }
        }
    }

    public OmeaObject readObjectFromRow(OmeaPool pool, Object[] objects) throws OmeaException {
        return getTable(pool).readObjectFromRow(objects);
    }

    public void sqlOperation(OmeaObject object, SQLTarget target) {
        // Objects that were never permanent and are not permanent now have no SQL operation.
        assert object.isPermanent() || object.wasPermanent();
        // No longer permanent means a delete, still permanent means an update, and newly permanent
        // means an insert.
        if (!object.isPermanent()) {
            getTable(object.getPool()).deleteOperation(object, target);
        } else if (object.wasPermanent()) {
            getTable(object.getPool()).updateOperation(object, target);
        } else {
            getTable(object.getPool()).insertionOperation(object, target);
        }
    }

    public String getTableName(OmeaPool pool) {
        return getTable(pool).getTableName();
    }

    /**
     * Matches the exact class, except that any State subclass is accepted through
     * isAssignableFrom. Primitive class objects such as int.class match nothing and end in the
     * RuntimeException, as does any other unlisted class. String goes through the dialect's
     * handler_string.
     */
    protected SQLTypeHandler handler_generic(Class clazz) {
        if (clazz == String.class)
            return handler_string();
        else if (clazz == BigDecimal.class)
            return SQLTypeHandlers.bigDecimalHandler;
        else if (clazz == BigInteger.class)
            return SQLTypeHandlers.bigIntegerHandler;
        else if (clazz == Integer.class)
            return SQLTypeHandlers.integerHandler;
        else if (clazz == Long.class)
            return SQLTypeHandlers.longHandler;
        else if (clazz == Double.class)
            return SQLTypeHandlers.doubleHandler;
        else if (clazz == Boolean.class)
            return SQLTypeHandlers.booleanHandler;
        else if (State.class.isAssignableFrom(clazz))
            return handler_state(clazz);
        else
            throw new RuntimeException("Cannot get generic handler for class " + clazz);
    }

    /**
     * Dialect subclasses supply these handlers for types whose SQL form differs between databases.
     */
    protected abstract SQLTypeHandler handler_string();

    protected abstract SQLTypeHandler handler_timestamp();

    protected abstract SQLTypeHandler handler_date();

    protected abstract SQLTypeHandler handler_largeText();

    protected abstract SQLTypeHandler handler_largeBytes();

    protected abstract SQLTypeHandler handler_state(Class stateClass);
}
