// Stand-in for the chemistry toolkit's MSketchPane: instead of a structure editor, a text field
// holding the (reaction) SMILES of the molecule.
package chemaxon.marvin.beans;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class MSketchPane extends JPanel {

    private final JTextField field = new JTextField(40);
    private Molecule mol = new Molecule();
    private String shown = "";

    public MSketchPane() {
        super(new BorderLayout());
        add(field, BorderLayout.NORTH);
    }

    /** Shows the molecule's SMILES. */
    public void setMol(Molecule mol) {
        this.mol = mol == null ? new Molecule() : mol;
        try {
            shown = MolExporter.exportToFormat(this.mol, "smiles");
        } catch (IOException e) {
            shown = "";
        }
        field.setText(shown);
    }

    /**
     * The molecule last set if the text is unchanged; otherwise the text parsed into a new molecule
     * (empty when it cannot be parsed) carrying the properties of the molecule last set.
     */
    public Molecule getMol() {
        String text = field.getText();
        if (text.equals(shown)) {
            return mol;
        }
        Molecule parsed;
        try {
            parsed = MolImporter.importMol(text, "smiles");
        } catch (IOException e) {
            parsed = new Molecule();
        }
        for (String key : mol.properties().getKeys()) {
            parsed.setPropertyObject(key, mol.getPropertyObject(key));
        }
        return parsed;
    }
}
