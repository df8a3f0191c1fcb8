package torn.omea.framework.server.sql;

import java.util.List;

/**
 * Executes statements, for example over JDBC: the parameters fill the <code>?</code> marks of the text in order.
 */
public interface SQLTarget {
    void execute(String sql, List parameters);
}
