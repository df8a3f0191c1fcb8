package torn.omea.framework.server.sql;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * SQL text with <code>?</code> parameters. The current alias names the table row that conditions refer to;
 * every alias opened gets a new name, so nested scopes never hide one another.
 */
public class SQLQueryBuilder implements SQLOutput {
    private final StringBuffer text = new StringBuffer();
    private final List parameters = new ArrayList();
    private final LinkedList outerAliases = new LinkedList();
    private int aliasCount = 1;
    private String currentAlias = "a1";

    public SQLQueryBuilder append(String str) {
        text.append(str);
        return this;
    }

    public SQLQueryBuilder append(char c) {
        text.append(c);
        return this;
    }

    public void putParameter(Object value) {
        text.append('?');
        parameters.add(value);
    }

    public void putText(String str) {
        text.append(str);
    }

    public void putClob(String str) {
        putParameter(str);
    }

    public void putBlob(byte[] bytes) {
        putParameter(bytes);
    }

    public String getCurrentAlias() {
        return currentAlias;
    }

    /**
     * Makes the given alias current and returns the one that was.
     */
    public String switchAliasManually(String alias) {
        String last = currentAlias;
        currentAlias = alias;
        return last;
    }

    /**
     * Opens a nested scope under a new alias, which becomes current.
     */
    public String openAlias() {
        outerAliases.addFirst(currentAlias);
        currentAlias = "a" + (++aliasCount);
        return currentAlias;
    }

    /**
     * Makes the alias current again that was current when the innermost scope was opened.
     */
    public void closeAlias() {
        currentAlias = (String) outerAliases.removeFirst();
    }

    public String getSQL() {
        return text.toString();
    }

    public List getParameters() {
        return parameters;
    }
}
