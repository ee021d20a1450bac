// Stand-in for the chemistry toolkit's Cleaner: 2D coordinates from CDK's StructureDiagramGenerator.
// Only 2D cleaning is done (dim and options are not used); a layout failure leaves the molecule as
// it was.
package chemaxon.calculations.clean;

import chemaxon.struc.Molecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.layout.StructureDiagramGenerator;

public class Cleaner {

    private Cleaner() {
    }

    /** Lays out the molecule, or each reactant and product of a reaction, in 2D. */
    public static void clean(Molecule mol, int dim, String options) {
        if (mol.isReaction()) {
            mol.getReactants().forEach(m -> clean(m, dim, options));
            mol.getProducts().forEach(m -> clean(m, dim, options));
        } else if (!mol.getAtomContainer().isEmpty()) {
            try {
                new StructureDiagramGenerator().generateCoordinates(mol.getAtomContainer());
            } catch (CDKException e) {
                // no layout: coordinates stay unchanged
            }
        }
    }
}
