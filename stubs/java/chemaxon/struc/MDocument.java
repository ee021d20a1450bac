// Stand-in for the chemistry toolkit's MDocument: one document of a structure file.
package chemaxon.struc;

public class MDocument {

    private final Molecule primary;

    public MDocument(Molecule primary) {
        this.primary = primary;
    }

    public Molecule getPrimaryMolecule() {
        return primary;
    }
}
