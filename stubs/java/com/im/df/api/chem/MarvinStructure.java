// Stand-in for the host's structure value of a row: holds a Molecule.
package com.im.df.api.chem;

import chemaxon.struc.Molecule;

public class MarvinStructure {

    private final Molecule molecule;

    public MarvinStructure(Molecule molecule) {
        this.molecule = molecule;
    }

    public Molecule getMolecule() {
        return molecule;
    }
}
