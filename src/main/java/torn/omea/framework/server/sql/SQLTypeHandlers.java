/*
 * Supplies SQLTypeHandler implementations that convert values between their object form and their
 * SQL form. Each handler reports its object class and its SQL class. When writing, it puts the
 * value into SQLOutput either as inline literal text with putText or as a bound value with
 * putParameter, putClob or putBlob. When reading, resolveSQL turns the read value back into an
 * object. Literal-writing handlers use formatString quoting and the NULL keyword, and the shared
 * date formatters are locked while in use.
 */
package torn.omea.framework.server.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import torn.omea.framework.utils.State;
import torn.omea.utils.JavaUtils;

/**
 * Handlers which read/write attributes (columns) for specific SQL data types.
 */
public class SQLTypeHandlers {
    /**
     * SQL keyword written as inline text when a literal-writing handler gets a null value.
     */
    public static final String NULL = "NULL";

    /**
     * Wraps the text in single quotes and doubles any embedded quote, so "it's" becomes 'it''s'.
     * Text without a quote takes the fast path with no buffer.
     */
    public static String formatString(String str) {
        if (str.indexOf('\'') == -1)
            return '\'' + str + '\'';
        StringBuffer buf = new StringBuffer(str.length() + 10);
        buf.append('\'');
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\'')
                buf.append("''");
            else
                buf.append(c);
        }
        buf.append('\'');
        return buf.toString();
    }

    /**
     * Doubles each backslash, so a\b becomes a\\b; text without a backslash is returned as the
     * same instance.
     */
    public static String toPostgres(String str) {
        if (str.indexOf('\\') == -1)
            return str;
        StringBuffer buf = new StringBuffer(str.length() + 10);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\\')
                buf.append("\\\\");
            else
                buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Strings are always bound as parameters, so no quoting is needed and null is passed straight
     * through.
     */
    public static final SQLTypeHandler stringHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return String.class;
        }

        public Class getSQLClass() {
            return String.class;
        }

        public void formatValue(Object object, SQLOutput output) {
            output.putParameter(object);
        }

        public Object resolveSQL(Object sqlValue) {
            return sqlValue;
        }
    };

    public static final SQLTypeHandler postgresStringHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return String.class;
        }

        public Class getSQLClass() {
            return String.class;
        }

        public void formatValue(Object object, SQLOutput output) {
            output.putParameter(object);
        }

        public Object resolveSQL(Object sqlValue) {
            return sqlValue;
        }
    };

    /**
     * Writes numbers inline through toString, with NULL for null, and returns read values
     * unchanged. The object and SQL classes are both the class given to the constructor.
     */
    private static class NumericTypeHandler implements SQLTypeHandler {
        private final Class clazz;

        public Class getOmeaClass() {
            return clazz;
        }

        public Class getSQLClass() {
            return clazz;
        }

        public void formatValue(Object value, SQLOutput output) {
            output.putText(value == null ? NULL : value.toString());
        }

        public Object resolveSQL(Object value) {
            return value;
        }

        protected NumericTypeHandler(Class clazz) {
            this.clazz = clazz;
        }
    }

    public static final SQLTypeHandler bigDecimalHandler = new NumericTypeHandler(BigDecimal.class);
    public static final SQLTypeHandler doubleHandler = new NumericTypeHandler(Double.class);
    public static final SQLTypeHandler integerHandler = new NumericTypeHandler(Integer.class);
    public static final SQLTypeHandler longHandler = new NumericTypeHandler(Long.class);

    /**
     * Read as BigDecimal because SQL numeric columns come back in that form.
     */
    public static final SQLTypeHandler bigIntegerHandler = new NumericTypeHandler(BigInteger.class) {
        public Class getSQLClass() {
            return BigDecimal.class;
        }

        public Object resolveSQL(Object sqlValue) {
            BigDecimal numeric = (BigDecimal) sqlValue;
            // Only scale zero is accepted: 120 with scale 0 gives 120, while 1.20 (scale 2) or
            // 1.2E+2 (scale -1) throw.
            if (numeric.scale() != 0)
                throw new RuntimeException("Cannot retrieve BigInteger value");
            return numeric.unscaledValue();
        }
    };

    public static final SQLTypeHandler booleanHandler = new SQLTypeHandler() {
        // Stored as the one-character literal 'Y' or 'N'; null is stored as 'N', so it reads back
        // as false.
        public void formatValue(Object object, SQLOutput output) {
            output.putText(
                    object == null ?
                            "'N'" :
                            ((Boolean) object).booleanValue() ?
                                    "'Y'" :
                                    "'N'"
            );
        }

        public Object resolveSQL(Object sqlValue) {
            // Anything that is not a one-character string reads as false; "yes" is false because
            // its length is 3.
            if (!(sqlValue instanceof String))
                return Boolean.FALSE;
            String text = (String) sqlValue;
            if (text.length() != 1)
                return Boolean.FALSE;
            char c = text.charAt(0);
            // Only Y, y, T or t mean true.
            return c == 'Y' || c == 'y' || c == 'T' || c == 't';
        }

        public Class getOmeaClass() {
            return Boolean.class;
        }

        public Class getSQLClass() {
            return String.class;
        }
    };

    /**
     * Each formatter pattern is paired with the to_date pattern string that reads the same text
     * back.
     */
    private static final SimpleDateFormat sqlDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private static final String sqlDateFormatString = "DD/MM/YYYY";
    public static final SQLTypeHandler oracleDateHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return Date.class;
        }

        public Class getSQLClass() {
            return java.sql.Date.class;
        }

        public void formatValue(Object object, SQLOutput output) {
            if (object == null) {
                output.putText(NULL);
                return;
            }
            StringBuffer buf = new StringBuffer(64);
            buf.append("to_date('");
            // SimpleDateFormat instances are not thread-safe, so the shared formatter is locked
            // while it writes into the buffer.
            synchronized (sqlDateFormat) {sqlDateFormat.format(object, buf, new FieldPosition(0));}
            // Produces text such as to_date('dd/MM/yyyy text', 'DD/MM/YYYY'), written inline
            // rather than bound.
            buf.append("', '").append(sqlDateFormatString).append("')");
            output.putText(buf.toString());
        }

        public Object resolveSQL(Object sqlValue) {
            return sqlValue;
        }
    };

    private static final SimpleDateFormat sqlTimeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * HH24 makes the database read the hour on the 24-hour clock that the HH pattern writes.
     */
    private static final String sqlTimeFormatString = "HH24:Mi:SS";
    public static final SQLTypeHandler oracleTimeHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return Date.class;
        }

        public Class getSQLClass() {
            return Time.class;
        }

        public void formatValue(Object object, SQLOutput output) {
            if (object == null) {
                output.putText(NULL);
                return;
            }
            StringBuffer buf = new StringBuffer(64);
            buf.append("to_date('");
            synchronized (sqlTimeFormat) {sqlTimeFormat.format(object, buf, new FieldPosition(0));}
            buf.append("', '").append(sqlTimeFormatString).append("')");
            output.putText(buf.toString());
        }

        public Object resolveSQL(Object sqlValue) {
            return sqlValue;
        }
    };

    private static final SimpleDateFormat sqlTimestampFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private static final String sqlTimestampFormatString = "DD/MM/YYYY HH24:Mi:SS";
    public static final SQLTypeHandler oracleTimestampHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return Date.class;
        }

        public Class getSQLClass() {
            return Timestamp.class;
        }

        public void formatValue(Object object, SQLOutput output) {
            if (object == null) {
                output.putText(NULL);
                return;
            }
            StringBuffer buf = new StringBuffer(64);
            buf.append("to_date('");
            synchronized (sqlTimestampFormat) {sqlTimestampFormat.format(object, buf, new FieldPosition(0));}
            buf.append("', '").append(sqlTimestampFormatString).append("')");
            output.putText(buf.toString());
        }

        public Object resolveSQL(Object sqlValue) {
            return sqlValue;
        }
    };

    /**
     * The object class reported is State itself, while reading needs the concrete class captured
     * here to look up the state by its code.
     */
    public static SQLTypeHandler createStateHandler(final Class stateClass) {
        return new SQLTypeHandler() {
            public Class getOmeaClass() {
                return State.class;
            }

            public Class getSQLClass() {
                return String.class;
            }

            public void formatValue(Object object, SQLOutput output) {
                // The state code is written as a quoted literal through formatString.
                output.putText(object == null ? NULL : formatString(((State) object).getCode()));
            }

            public Object resolveSQL(Object sqlValue) {
                return State.getState(stateClass, (String) sqlValue);
            }
        };
    }

    public static SQLTypeHandler createPostgresStateHandler(final Class stateClass) {
        return new SQLTypeHandler() {
            public Class getOmeaClass() {
                return State.class;
            }

            public Class getSQLClass() {
                return String.class;
            }

            public void formatValue(Object object, SQLOutput output) {
                // After quoting, backslashes are doubled as well through toPostgres.
                output.putText(object == null ? NULL : toPostgres(formatString(((State) object).getCode())));
            }

            public Object resolveSQL(Object sqlValue) {
                return State.getState(stateClass, (String) sqlValue);
            }
        };
    }

    public static SQLTypeHandler questionDateHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return Date.class;
        }

        public Class getSQLClass() {
            return java.sql.Date.class;
        }

        public void formatValue(Object value, SQLOutput output) {
            // Converts the java.util.Date to a java.sql.Date with the same millisecond value
            // before binding it; null is bound as null.
            output.putParameter(value == null ? null : new java.sql.Date(((Date) value).getTime()));
        }

        public Object resolveSQL(Object value) {
            return value;
        }
    };

    public static SQLTypeHandler questionTimestampHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return Date.class;
        }

        public Class getSQLClass() {
            return Timestamp.class;
        }

        public void formatValue(Object value, SQLOutput output) {
            // Keeps the full millisecond value by binding it as a Timestamp.
            output.putParameter(value == null ? null : new Timestamp(((Date) value).getTime()));
        }

        public Object resolveSQL(Object value) {
            return value;
        }
    };

    public static SQLTypeHandler questionStringHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return String.class;
        }

        public Class getSQLClass() {
            return String.class;
        }

        public void formatValue(Object value, SQLOutput output) {
            output.putParameter(value);
        }

        public Object resolveSQL(Object value) {
            return value;
        }
    };

    public static SQLTypeHandler questionStringHandlerNoEmpty = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return String.class;
        }

        public Class getSQLClass() {
            return String.class;
        }

        // Sentinel text stored in place of empty strings.
        private final String uniqueText = "$// this is workaround to mssql bug: error while reading empty field";

        public void formatValue(Object value, SQLOutput output) {
            // Empty strings, as judged by JavaUtils.isEmpty, are written as the sentinel.
            output.putParameter(JavaUtils.isEmpty((String) value) ? uniqueText : value);
        }

        public Object resolveSQL(Object value) {
            // Reading the sentinel back yields "", so an empty string survives the round trip; any
            // other value is returned unchanged.
            if (JavaUtils.eq(uniqueText, value))
                return "";
            return value;
        }
    };

    public static SQLTypeHandler questionBytesHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return byte[].class;
        }

        public Class getSQLClass() {
            return byte[].class;
        }

        public void formatValue(Object value, SQLOutput output) {
            output.putParameter(value);
        }

        public Object resolveSQL(Object value) {
            return value;
        }
    };

    public static SQLTypeHandler clobHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return String.class;
        }

        public Class getSQLClass() {
            return Clob.class;
        }

        public void formatValue(Object value, SQLOutput output) {
            // Large text is handed to the output's clob channel rather than bound as an ordinary
            // parameter.
            output.putClob((String) value);
        }

        public Object resolveSQL(Object value) {
            return value;
        }
    };

    public static SQLTypeHandler blobHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return byte[].class;
        }

        public Class getSQLClass() {
            return Blob.class;
        }

        public void formatValue(Object value, SQLOutput output) {
            // Byte arrays go through the blob channel, which is the counterpart of the clob
            // handler for binary data.
            output.putBlob((byte[]) value);
        }

        public Object resolveSQL(Object value) {
            return value;
        }
    };
}
