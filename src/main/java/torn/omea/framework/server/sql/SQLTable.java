/*
 * Builds the SQL that reads, counts, inserts, updates and deletes the rows of one pool's table,
 * and turns a row that was read back into an object. The slots registered through addAttribute and
 * addReference fix the column order. columnList, readObjectFromRow and appendValues all walk that
 * same insertion order, so rows and value lists line up by position. setOwner links the table to
 * its database and fills in missing attribute handlers. Writes hand the built text and parameters
 * to an SQLTarget.
 */
package torn.omea.framework.server.sql;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;

/**
 * Maps one pool to one table: the key column holds the keys of the pool's ids, each attribute slot has a column and
 * a handler, each reference slot a column holding the key of the referenced object. An optional filter, an SQL
 * condition, selects the rows of the table that belong to the pool.
 * <p/>
 * The select for read returns the key, then the attribute columns, then the reference columns, in the order they were added.
 */
public class SQLTable {
    /**
     * Package-visible so SQLReference can look up the pools this table references.
     */
    final SimplePool pool;
    private final String tableName;
    /**
     * Read by SQLReference when it joins another table to this table's key.
     */
    final String keyColumn;
    private final SQLPrimaryKey keyMapper;
    private final String filter;
    /**
     * Maps slot name to SQLAttribute in insertion order, and that order sets the column order of
     * reads and writes.
     */
    private final LinkedHashMap attributes = new LinkedHashMap();
    /**
     * Maps slot name to SQLReference, also in insertion order; these columns come after all
     * attribute columns.
     */
    private final LinkedHashMap references = new LinkedHashMap();
    /**
     * Null until setOwner is called; SQLReference uses it to find the table of a referenced pool.
     */
    SQLDatabase owner;

    public SQLTable(SimplePool pool, String tableName, String keyColumn, String filter) {
        this.pool = pool;
        this.tableName = tableName;
        this.keyColumn = keyColumn;
        this.keyMapper = new SQLPrimaryKey(keyColumn);
        this.filter = filter;
    }

    /**
     * @param handler null for the database's handler of the attribute's class
     */
    public SQLTable addAttribute(String slot, String column, SQLTypeHandler handler) {
        // A second call for the same slot replaces the mapping but keeps the slot's first
        // position, as LinkedHashMap does.
        attributes.put(slot, new SQLAttribute(column, handler));
        return this;
    }

    public SQLTable addReference(String slot, String column) {
        references.put(slot, new SQLReference(this, slot, column));
        return this;
    }

    public OmeaPool getPool() {
        return pool;
    }

    public void setOwner(SQLDatabase owner) {
        this.owner = owner;
        for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            SQLAttribute attribute = (SQLAttribute) entry.getValue();
            // Only null handlers are replaced, so handlers given explicitly win. Attributes added
            // after this call keep whatever handler they were given.
            if (attribute.handler == null)
                attribute.handler = owner.handler_generic(pool.getAttributeClass((String) entry.getKey()));
        }
    }

    public String getTableName() {
        return tableName;
    }

    public String getFilter() {
        return filter;
    }

    public SQLAttribute getAttributeMapper(String slot) {
        return (SQLAttribute) attributes.get(slot);
    }

    public SQLReference getReferenceMapper(String slot) {
        return (SQLReference) references.get(slot);
    }

    public SQLPrimaryKey getKeyMapper() {
        return keyMapper;
    }

    public SQLQueryBuilder getSQLQueryBuilderForRead() {
        SQLQueryBuilder builder = new SQLQueryBuilder();
        // The alias is a1, the builder's first current alias, so conditions added later through
        // the builder refer to this table. No where clause is written here.
        return builder.append("select ").append(columnList()).append(" from ").append(tableName).append(' ').append(builder.getCurrentAlias());
    }

    public SQLQueryBuilder getSQLQueryBuilderForCount() {
        SQLQueryBuilder builder = new SQLQueryBuilder();
        return builder.append("select count(*) from ").append(tableName).append(' ').append(builder.getCurrentAlias());
    }

    public OmeaObject readObjectFromRow(Object[] row) {
        // Column 0 is the key, and the other columns follow columnList's order: attributes first,
        // then references.
        OmeaObject object = pool.getFactory().createObject(pool.createId(row[0]), true);
        int column = 1;
        for (Iterator i = attributes.entrySet().iterator(); i.hasNext(); column++) {
            Map.Entry entry = (Map.Entry) i.next();
            Object value = row[column];
            // A null column stays null without reaching the handler, and other values go through
            // resolveSQL. With two attributes, the first reference is read from row[3].
            object.set((String) entry.getKey(), value == null ? null : ((SQLAttribute) entry.getValue()).getHandler().resolveSQL(value));
        }
        for (Iterator i = references.keySet().iterator(); i.hasNext(); column++) {
            String slot = (String) i.next();
            Object value = row[column];
            // A non-null reference column becomes an id of the referenced pool, which must be a
            // SimplePool.
            object.set(slot, value == null ? null : ((SimplePool) pool.getReferencedPool(slot)).createId(value));
        }
        return object;
    }

    public void insertionOperation(OmeaObject object, SQLTarget target) {
        SQLQueryBuilder builder = new SQLQueryBuilder().append("insert into ").append(tableName).
                append(" (").append(columnList()).append(") values (");
        // The key parameter comes first, matching columnList, so appendValues starts each value
        // with a separator.
        builder.putParameter(key(object.getId()));
        appendValues(builder, object, false);
        builder.append(')');
        target.execute(builder.getSQL(), builder.getParameters());
    }

    public void updateOperation(OmeaObject object, SQLTarget target) {
        SQLQueryBuilder builder = new SQLQueryBuilder().append("update ").append(tableName).append(" set ");
        appendValues(builder, object, true);
        // The key condition has no alias because the update names the table directly.
        builder.append(" where ").append(keyColumn).append(" = ");
        builder.putParameter(key(object.getId()));
        target.execute(builder.getSQL(), builder.getParameters());
    }

    public void deleteOperation(OmeaObject object, SQLTarget target) {
        SQLQueryBuilder builder = new SQLQueryBuilder().append("delete from ").append(tableName).append(" where ").append(keyColumn).append(" = ");
        builder.putParameter(key(object.getId()));
        target.execute(builder.getSQL(), builder.getParameters());
    }

    private String columnList() {
        StringBuffer buf = new StringBuffer(keyColumn);
        for (Iterator i = attributes.values().iterator(); i.hasNext();)
            buf.append(", ").append(((SQLAttribute) i.next()).getColumnName());
        for (Iterator i = references.values().iterator(); i.hasNext();)
            buf.append(", ").append(((SQLReference) i.next()).columnName);
        return buf.toString();
    }

    /**
     * Appends the values of the attributes and references, each after ", ", or as "column = value" separated by ", ".
     */
    private void appendValues(SQLQueryBuilder builder, OmeaObject object, boolean named) {
        // For inserts the key is already written, so every value needs a leading comma. For
        // updates the first assignment has none, and the loop update switches the separator to a
        // comma after it.
        String separator = named ? "" : ", ";
        for (Iterator i = attributes.entrySet().iterator(); i.hasNext(); separator = ", ") {
            Map.Entry entry = (Map.Entry) i.next();
            SQLAttribute attribute = (SQLAttribute) entry.getValue();
            builder.append(separator);
            if (named)
                builder.append(attribute.getColumnName()).append(" = ");
            Object value = object.get((String) entry.getKey());
            if (value == null)
                builder.putText(SQLTypeHandlers.NULL);
            else
                attribute.getHandler().formatValue(value, builder);
        }
        // The separator carries over from the attribute loop, so an update on a table with no
        // attributes still starts without a comma.
        for (Iterator i = references.entrySet().iterator(); i.hasNext(); separator = ", ") {
            Map.Entry entry = (Map.Entry) i.next();
            builder.append(separator);
            if (named)
                builder.append(((SQLReference) entry.getValue()).columnName).append(" = ");
            // A null reference goes through key and becomes a null parameter.
            builder.putParameter(key((OmeaObjectId) object.get((String) entry.getKey())));
        }
    }

    /**
     * Ids must be SimplePool.Id; a null id maps to a null key.
     */
    private static Object key(OmeaObjectId id) {
        return id == null ? null : ((SimplePool.Id) id).getKey();
    }
}
