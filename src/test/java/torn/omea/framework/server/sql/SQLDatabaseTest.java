/*
 * Tests the SQL that PostgreSQLDatabase writes by running it on an in-memory H2 database in
 * PostgreSQL mode. setUp maps three pools to tables and loads fixture rows. read runs the builder
 * for a query and turns each row back into an object through readObjectFromRow; keys also runs the
 * count builder and checks that it agrees. The class serves as the SQLTarget, so sqlOperation
 * writes through execute on the same connection. Further tests cover date literal handlers under
 * concurrent use and the splitting of large id sets.
 */
package torn.omea.framework.server.sql;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.FixedValue;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.queries.*;
import torn.omea.framework.utils.State;

import static org.junit.Assert.*;
import static torn.omea.framework.functions.OmeaFunctions.*;

/**
 * Runs the SQL of a PostgreSQLDatabase on H2 in PostgreSQL mode. Employees (filtered on gone = 'N') reference
 * their department and mentor, departments their company.
 */
public class SQLDatabaseTest implements SQLTarget {
    /**
     * A State whose codes match the status column values, so read rows map to these constants, as
     * the assertSame on Status.A shows.
     */
    public static class Status extends State {
        public static final Status A = new Status("A"), B = new Status("B");

        Status(String code) {
            super(code);
        }
    }

    private static final Date BORN = Date.valueOf("1980-01-02");
    /**
     * Twenty digits, beyond the range of long, so reading and writing numeric(20) has to keep the
     * full BigInteger.
     */
    private static final BigInteger SALARY = new BigInteger("12345678901234567890");

    private final ContextMetaData meta = new ContextMetaData();
    private final SimplePool company = new SimplePool(meta, "company").addAttribute("name", String.class);
    private final SimplePool dept = new SimplePool(meta, "dept").addReference("company", "company");
    private final SimplePool emp = new SimplePool(meta, "emp").addAttribute("name", String.class).
            addAttribute("active", Boolean.class).addAttribute("status", Status.class).addAttribute("born", java.util.Date.class).
            addAttribute("salary", BigInteger.class).addReference("dept", "dept").addReference("mentor", "emp");
    private final PostgreSQLDatabase db = new PostgreSQLDatabase();
    private Connection connection;

    @Before
    public void setUp() throws SQLException {
        // The fourth argument is a SQL condition on the table; emp's "gone = 'N'" hides employee
        // 103 from every query, while the other tables pass null.
        db.addTable(new SQLTable(company, "company", "id", null).addAttribute("name", "name", null));
        db.addTable(new SQLTable(dept, "dept", "id", null).addReference("company", "company_id"));
        // Only born is given a handler, db.handler_date().
        db.addTable(new SQLTable(emp, "emp", "id", "gone = 'N'").addAttribute("name", "name", null).
                addAttribute("active", "active", null).addAttribute("status", "status", null).
                addAttribute("born", "born", db.handler_date()).addAttribute("salary", "salary", null).
                addReference("dept", "dept_id").addReference("mentor", "mentor_id"));
        // An unnamed in-memory H2 database is private to this connection and is discarded when
        // tearDown closes it.
        connection = DriverManager.getConnection("jdbc:h2:mem:;MODE=PostgreSQL");
        // Fixture: companies 1 Acme and 2 Globex; depts 10 and 30 belong to company 1 and 20 to
        // company 2; employees 100 Ann, 101 bob and 102 Cy are live, and 103 Al is marked gone.
        String[] script = {
                "create table company (id int primary key, name varchar(20))",
                "create table dept (id int primary key, company_id int)",
                "create table emp (id int primary key, name varchar(20), active char(1), status varchar(1), born date, "
                        + "salary numeric(20), dept_id int, mentor_id int, gone char(1) default 'N')",
                "insert into company values (1, 'Acme'), (2, 'Globex')",
                "insert into dept values (10, 1), (20, 2), (30, 1)",
                "insert into emp values (100, 'Ann', 'Y', 'A', date '1980-01-02', 12345678901234567890, 10, null, 'N'),"
                        + " (101, 'bob', 'N', 'B', null, null, 20, 100, 'N'), (102, 'Cy', 'Y', 'A', date '1990-05-06', 1, 30, 100, 'N'),"
                        + " (103, 'Al', 'Y', 'A', null, null, 20, null, 'Y')"};
        // Runs in order, because the inserts need the tables created first.
        for (int i = 0; i < script.length; i++)
            connection.createStatement().execute(script[i]);
    }

    @After
    public void tearDown() throws SQLException {
        connection.close();
    }

    /**
     * Callback used by sqlOperation; a SQLException is rethrown unchecked with the failing SQL as
     * its message.
     */
    public void execute(String sql, List parameters) {
        try {
            prepare(sql, parameters).executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(sql, e);
        }
    }

    private PreparedStatement prepare(String sql, List parameters) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        // JDBC parameters are numbered from 1, so list index i binds to position i + 1.
        for (int i = 0; i < parameters.size(); i++)
            statement.setObject(i + 1, parameters.get(i));
        return statement;
    }

    private List read(Query query) throws Exception {
        SQLQueryBuilder builder = db.getSQLQueryBuilderForRead(query);
        ResultSet rs = prepare(builder.getSQL(), builder.getParameters()).executeQuery();
        List objects = new ArrayList();
        while (rs.next()) {
            // Copies the row's columns in select order, which is the order readObjectFromRow
            // expects for the query's pool.
            Object[] row = new Object[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < row.length; i++)
                row[i] = rs.getObject(i + 1);
            objects.add(db.readObjectFromRow(query.getPool(), row));
        }
        return objects;
    }

    /** The keys of the objects read, in key order, after checking that the count agrees. */
    private String keys(Query query) throws Exception {
        List keys = new ArrayList();
        for (Object o : read(query))
            keys.add(((SimplePool.Id) ((OmeaObject) o).getId()).getKey());
        java.util.Collections.sort(keys);
        // The count builder is built from the same query, and its single row holds the count in
        // column 1.
        SQLQueryBuilder builder = db.getSQLQueryBuilderForCount(query);
        ResultSet rs = prepare(builder.getSQL(), builder.getParameters()).executeQuery();
        rs.next();
        assertEquals(keys.size(), rs.getInt(1));
        return keys.toString();
    }

    @Test
    public void pathsBranchingExistsAndNull() throws Exception {
        Query acme = new IsLike(attribute(company, "name"), "Acme", true);
        // Depts 10 and 30 belong to Acme, so Ann and Cy fit; bob's dept 20 belongs to Globex.
        assertEquals("[100, 102]", keys(new RemoteQuery(path(emp, "dept.company"), acme)));
        // Cy's company (dept 30, company 1) equals his mentor Ann's (dept 10, company 1); bob's is
        // 2 against 1, and Ann has no mentor.
        assertEquals("[102]", keys(new IdentityBranching(path(emp, "dept.company"), path(emp, "mentor.dept.company"))));
        // Al (gone) is filtered out of the exists scope as well as of the pool
        Query active = new IsEqual(attribute(emp, "active"), new FixedValue(emp, Boolean.TRUE));
        // The result is read from the company pool at the end of the path. Company 1 has active
        // Ann and Cy, while company 2 has only inactive bob once Al is filtered out.
        assertEquals("[1]", keys(new ExistsQuery(path(emp, "dept.company"), active)));
        // Ann is the only live employee without a mentor; Al also has none but is gone.
        assertEquals("[100]", keys(new NullReference(reference(emp, "mentor"))));
    }

    @Test
    public void likeCompareAndLogic() throws Exception {
        // Case-sensitive "a%" matches no live name (Ann, bob, Cy); ignoring case matches only Ann.
        assertEquals("[]", keys(new IsLike(attribute(emp, "name"), "a%", true)));
        assertEquals("[100]", keys(new IsLike(attribute(emp, "name"), "a%", false)));
        Query statusA = new IsEqual(attribute(emp, "status"), new FixedValue(emp, Status.A));
        assertEquals("[100, 102]", keys(statusA));
        // Inclusive bound at Ann's own birth date; Cy is later and null dates never fit.
        Query before = new BeforeDate(attribute(emp, "born"), new FixedValue(emp, BORN), true);
        assertEquals("[100]", keys(before));
        assertEquals("[102]", keys(new AfterDate(attribute(emp, "born"), new FixedValue(emp, BORN), false)));
        // Equality with a null value matches no row, not even bob's null born.
        assertEquals("[]", keys(new IsEqual(attribute(emp, "born"), new FixedValue(emp, null))));
        // bob is the only live employee whose status is not A; the false branch adds nothing.
        assertEquals("[101]", keys(new Alternative(new Negative(statusA), new FixedQuery(emp, false))));
        assertEquals("[101]", keys(new Conjunction(new ObjectIdentity(emp.createId(101)), new FixedQuery(emp, true))));
    }

    @Test
    public void comparedAttributesKeepTheirOwnRows() throws Exception {
        // the status equals the mentor's status: both sides are the emp table, each on its own row
        assertEquals("[102]", keys(new IsEqual(attribute(emp, "status"), new Attribute(reference(emp, "mentor"), "status"))));
    }

    @Test
    public void dateLiteralsAreWrittenFromManyThreads() throws Exception {
        // Expected literals are formatted once on this thread; then two threads each format one
        // date 3000 times, cycling over the handlers, and collect any literal that differs or any
        // RuntimeException.
        final SQLTypeHandler[] handlers = { SQLTypeHandlers.oracleDateHandler, SQLTypeHandlers.oracleTimeHandler,
                SQLTypeHandlers.oracleTimestampHandler };
        final java.util.Date[] dates = { new java.util.Date(0), new java.util.Date(1234567890123L) };
        final String[][] literals = new String[dates.length][handlers.length];
        for (int t = 0; t < dates.length; t++)
            for (int h = 0; h < handlers.length; h++)
                literals[t][h] = literal(handlers[h], dates[t]);
        // Synchronized because both threads may add failures at the same time.
        final List failures = java.util.Collections.synchronizedList(new ArrayList());
        Thread[] threads = new Thread[dates.length];
        for (int t = 0; t < threads.length; t++) {
            final int d = t;
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 3000; i++) {
                        try {
                            String literal = literal(handlers[i % handlers.length], dates[d]);
                            if (!literal.equals(literals[d][i % handlers.length]))
                                failures.add(literal);
                        } catch (RuntimeException e) {
                            failures.add(e);
                        }
                    }
                }
            };
            threads[t].start();
        }
        for (int t = 0; t < threads.length; t++)
            threads[t].join();
        assertEquals("[]", failures.toString());
    }

    /**
     * Formats the value into a fresh builder and returns the SQL text it produced.
     */
    private static String literal(SQLTypeHandler handler, java.util.Date date) {
        SQLQueryBuilder builder = new SQLQueryBuilder();
        handler.formatValue(date, builder);
        return builder.getSQL();
    }

    @Test
    public void objectIdentitiesAreSplitIntoChunks() throws Exception {
        List ids = new ArrayList();
        // Builds 2N + 1 ids, N being IN_QUERY_MAX_SET_SIZE, counting down from 102; only 100, 101
        // and 102 exist in the table.
        for (int i = 0; i < 2 * SQLDatabase.IN_QUERY_MAX_SET_SIZE + 1; i++)
            ids.add(emp.createId(Integer.valueOf(102 - i)));
        Query query = Queries.oneOf(ids);
        // Counts the " in (" lists in the SQL: with at most N ids per list, 2N + 1 ids need N, N
        // and 1, hence 3.
        assertEquals(3, db.getSQLQueryBuilderForRead(query).getSQL().split(" in \\(").length - 1);
        assertEquals("[100, 101, 102]", keys(query));
    }

    @Test(expected = OmeaException.class)
    public void unhandledQueryIsAnError() throws Exception {
        // A query type with no SQL translation; building its read SQL is expected to throw
        // OmeaException.
        db.getSQLQueryBuilderForRead(new Query() {
            public OmeaPool getPool() {
                return emp;
            }

            public boolean fitsCached(OmeaContext context, OmeaObjectId id) {
                return false;
            }
        });
    }

    @Test
    public void rowsAreReadThroughHandlers() throws Exception {
        // Row 100 read back through the mappings: 'Y' becomes TRUE, 'A' the Status.A constant, the
        // date BORN, the numeric the full BigInteger, dept_id a dept id, and the null mentor null.
        OmeaObject ann = (OmeaObject) read(new ObjectIdentity(emp.createId(100))).get(0);
        assertEquals("Ann", ann.get("name"));
        assertEquals(Boolean.TRUE, ann.get("active"));
        assertSame(Status.A, ann.get("status"));
        assertEquals(BORN, ann.get("born"));
        assertEquals(SALARY, ann.get("salary"));
        assertEquals(dept.createId(10), ann.get("dept"));
        assertNull(ann.get("mentor"));
        assertEquals(Boolean.FALSE, ((OmeaObject) read(new ObjectIdentity(emp.createId(101))).get(0)).get("active"));
    }

    @Test
    public void newChangedAndDeletedObjectsAreWritten() throws Exception {
        // Starts non-permanent and is then made permanent, which sqlOperation takes as an object
        // to insert; the toString comparison checks every value survives the round trip.
        OmeaObject dan = new OmeaObject(emp.createId(104), false);
        dan.setPermanent(true);
        dan.set("name", "Dan");
        dan.set("active", Boolean.TRUE);
        dan.set("status", Status.B);
        dan.set("born", BORN);
        dan.set("salary", SALARY);
        dan.set("dept", dept.createId(20));
        dan.set("mentor", null);
        db.sqlOperation(dan, this);
        Query query = new ObjectIdentity(dan.getId());
        OmeaObject read = (OmeaObject) read(query).get(0);
        assertEquals(dan.toString(), read.toString());

        // Changing a read object and passing it again updates its row, checked by the new name and
        // the now non-null mentor.
        read.set("name", "Dana");
        read.set("mentor", emp.createId(100));
        db.sqlOperation(read, this);
        assertEquals("[104]", keys(new Conjunction(new IsLike(attribute(emp, "name"), "Dana", true), new Negative(new NullReference(reference(emp, "mentor"))))));

        // Marking it non-permanent makes sqlOperation remove it, so the identity query finds
        // nothing.
        read.setPermanent(false);
        db.sqlOperation(read, this);
        assertEquals("[]", keys(query));
    }
}
