package torn.omea.framework.server.sql;

/**
 * Writes values of one Omea class to SQL and reads them back.
 */
public interface SQLTypeHandler {
    Class getOmeaClass();

    Class getSQLClass();

    void formatValue(Object value, SQLOutput output);

    Object resolveSQL(Object sqlValue);
}
