// Stand-in for the chemistry toolkit's MPropHandler: converts property values to text.
package chemaxon.marvin.io;

import chemaxon.struc.MPropertyContainer;

public class MPropHandler {

    private MPropHandler() {
    }

    /** The value as text, null when absent. */
    public static String convertToString(MPropertyContainer properties, String key) {
        Object value = properties.getObject(key);
        return value == null ? null : value.toString();
    }
}
