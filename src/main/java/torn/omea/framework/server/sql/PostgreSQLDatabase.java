package torn.omea.framework.server.sql;

/**
 * SQL for PostgreSQL. Values go as <code>?</code> parameters, apart from states, numbers and booleans, which go as literals.
 * The handlers are public so that the tables can be given the ones for dates, timestamps, large texts and bytes.
 */
public class PostgreSQLDatabase extends SQLDatabase {
    public String toUpper(String columnName) {
        return "upper(" + columnName + ")";
    }

    public SQLTypeHandler handler_string() {
        return SQLTypeHandlers.postgresStringHandler;
    }

    public SQLTypeHandler handler_timestamp() {
        return SQLTypeHandlers.questionTimestampHandler;
    }

    public SQLTypeHandler handler_date() {
        return SQLTypeHandlers.questionDateHandler;
    }

    public SQLTypeHandler handler_largeText() {
        return SQLTypeHandlers.questionStringHandler;
    }

    public SQLTypeHandler handler_largeBytes() {
        return SQLTypeHandlers.questionBytesHandler;
    }

    public SQLTypeHandler handler_state(Class stateClass) {
        return SQLTypeHandlers.createPostgresStateHandler(stateClass);
    }
}
