package torn.omea.framework.server.sql;

/**
 * Receives the parts of an SQL statement: literal text and values passed as parameters.
 */
public interface SQLOutput {
    void putParameter(Object value);

    void putText(String text);

    void putClob(String text);

    void putBlob(byte[] bytes);
}
