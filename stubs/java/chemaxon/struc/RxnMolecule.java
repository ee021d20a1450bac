// Stand-in for the chemistry toolkit's RxnMolecule: a view of a reaction molecule.
package chemaxon.struc;

/**
 * Unlike the toolkit's RxnMolecule, this is no Molecule subclass.
 */
public class RxnMolecule {

    private final Molecule reaction;

    private RxnMolecule(Molecule reaction) {
        this.reaction = reaction;
    }

    /** The reaction view of a reaction molecule, null for a plain molecule. */
    public static RxnMolecule getReaction(Molecule mol) {
        return mol != null && mol.isReaction() ? new RxnMolecule(mol) : null;
    }

    public int getReactantCount() {
        return reaction.getReactants().size();
    }

    public int getProductCount() {
        return reaction.getProducts().size();
    }
}
