// Stand-in for the chemistry toolkit's MoleculeViewComponent: shows its molecule as SMILES text,
// centered (no structure drawing).
package chemaxon.marvin.swing.moleculeview;

import chemaxon.formats.MolExporter;
import chemaxon.struc.Molecule;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.IOException;

import javax.swing.JComponent;

public class MoleculeViewComponent extends JComponent {

    private Molecule molecule = new Molecule();
    private boolean fitOnResize;

    /** Shows the molecule; null shows an empty one. */
    public void setMolecule(Molecule molecule) {
        this.molecule = molecule == null ? new Molecule() : molecule;
        repaint();
    }

    /** Never null: an empty molecule until one is set. */
    public Molecule getMolecule() {
        return molecule;
    }

    /** Stored only: the text is not scaled. */
    public void setFitOnResize(boolean fit) {
        fitOnResize = fit;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        String text;
        try {
            text = MolExporter.exportToFormat(molecule, "smiles");
        } catch (IOException e) {
            text = "";
        }
        g.setColor(getForeground());
        FontMetrics fm = g.getFontMetrics();
        g.drawString(text, (getWidth() - fm.stringWidth(text)) / 2, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
    }
}
