package torn.omea.gui;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

/**
 * The ids of the objects of one Omea pool.
 */
public class OmeaPoolSpace implements ObjectSpace {
    private final OmeaPool pool;

    public OmeaPoolSpace(OmeaPool pool) {
        this.pool = pool;
    }

    public OmeaPool getPool() {
        return pool;
    }

    public boolean isValid(Object object) {
        return object instanceof OmeaObjectId && pool.contains((OmeaObjectId) object);
    }

    public Class<?> commonClass() {
        return OmeaObjectId.class;
    }

    /** Spaces of one pool are equal (UnionSetModel asserts that its sets share a space). */
    public boolean equals(Object object) {
        return object instanceof OmeaPoolSpace && pool.equals(((OmeaPoolSpace) object).pool);
    }

    public int hashCode() {
        return pool.hashCode();
    }
}
