// Stand-in for the chemistry toolkit's MProperty: one key and its value.
package chemaxon.struc;

public class MProperty {

    final String key;
    final Object value;

    MProperty(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
