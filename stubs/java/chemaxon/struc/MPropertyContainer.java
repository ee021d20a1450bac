// Stand-in for the chemistry toolkit's MPropertyContainer: the insertion ordered properties of a
// molecule.
package chemaxon.struc;

import java.util.LinkedHashMap;
import java.util.Map;

public class MPropertyContainer {

    private final Map<String, MProperty> map = new LinkedHashMap<>();

    /** A copy of the keys, so the caller may remove properties while iterating. */
    public String[] getKeys() {
        return map.keySet().toArray(new String[0]);
    }

    /** The value, null when absent. */
    public Object getObject(String key) {
        MProperty p = map.get(key);
        return p == null ? null : p.value;
    }

    public MProperty get(String key) {
        return map.get(key);
    }

    public void remove(MProperty property) {
        if (property != null) {
            map.remove(property.key, property);
        }
    }

    void set(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, new MProperty(key, value));
        }
    }
}
