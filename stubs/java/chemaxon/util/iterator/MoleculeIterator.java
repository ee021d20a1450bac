// Stand-in for the chemistry toolkit's MoleculeIterator: a source of molecules.
package chemaxon.util.iterator;

import chemaxon.struc.Molecule;

public interface MoleculeIterator {

    boolean hasNext();

    Molecule next();
}
