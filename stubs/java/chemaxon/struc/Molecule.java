// Stand-in for the chemistry toolkit's Molecule: a CDK atom container, or for a reaction its
// reactant and product molecules, plus an insertion ordered property container.
package chemaxon.struc;

import chemaxon.marvin.io.MPropHandler;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * Unlike the toolkit, where only the RxnMolecule subclass is a reaction, here any Molecule built
 * from the two lists is one, and isReaction only checks that the reactant list is non-null.
 */
public class Molecule {

    private final IAtomContainer atoms;
    private final List<Molecule> reactants;
    private final List<Molecule> products;
    private final MPropertyContainer properties = new MPropertyContainer();

    /** An empty molecule. */
    public Molecule() {
        this(SilentChemObjectBuilder.getInstance().newAtomContainer());
    }

    /** Wraps a CDK container (used by the formats and the reactor). */
    public Molecule(IAtomContainer atoms) {
        this.atoms = atoms;
        this.reactants = null;
        this.products = null;
    }

    /** A reaction of the given reactant and product molecules (the lists are kept, not copied). */
    public Molecule(List<Molecule> reactants, List<Molecule> products) {
        this.atoms = SilentChemObjectBuilder.getInstance().newAtomContainer();
        this.reactants = reactants;
        this.products = products;
    }

    /** The CDK container of a plain molecule (empty for a reaction). */
    public IAtomContainer getAtomContainer() {
        return atoms;
    }

    /** The reactant molecules of a reaction, null for a plain molecule. */
    public List<Molecule> getReactants() {
        return reactants;
    }

    /** The product molecules of a reaction, null for a plain molecule. */
    public List<Molecule> getProducts() {
        return products;
    }

    public boolean isReaction() {
        return reactants != null;
    }

    public MPropertyContainer properties() {
        return properties;
    }

    /** The value as text, null when absent. */
    public String getProperty(String key) {
        return MPropHandler.convertToString(properties, key);
    }

    public Object getPropertyObject(String key) {
        return properties.getObject(key);
    }

    /** A null value removes the property. */
    public void setProperty(String key, String value) {
        setPropertyObject(key, value);
    }

    /** A null value removes the property. */
    public void setPropertyObject(String key, Object value) {
        properties.set(key, value);
    }

    /** Adds copies of the other molecule's atoms and bonds (of a reaction: of all its parts). */
    public void fuse(Molecule other) {
        if (other.isReaction()) {
            other.reactants.forEach(this::fuse);
            other.products.forEach(this::fuse);
        } else {
            atoms.add(copy(other.atoms));
        }
    }

    /** A deep copy including the properties. */
    public Molecule cloneMolecule() {
        Molecule copy;
        if (isReaction()) {
            List<Molecule> r = new ArrayList<>(), p = new ArrayList<>();
            reactants.forEach(m -> r.add(m.cloneMolecule()));
            products.forEach(m -> p.add(m.cloneMolecule()));
            copy = new Molecule(r, p);
        } else {
            copy = new Molecule(copy(atoms));
        }
        for (String key : properties.getKeys()) {
            copy.setPropertyObject(key, properties.getObject(key));
        }
        return copy;
    }

    private static IAtomContainer copy(IAtomContainer c) {
        try {
            return c.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
