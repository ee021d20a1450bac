// Stand-in for the chemistry toolkit's MolExporter: writes "mrv" XML documents and "smiles" /
// "cxsmarts" text (both the same reaction SMILES with atom maps here).
// mrv layout: <cml><MDocument><MChemicalStruct> holding a <molecule> (propertyList, atomArray,
// bondArray; bond order 1, 2, 3 or A for aromatic) or a <reaction> (propertyList, reactantList,
// productList of molecule elements); one MDocument per written molecule.
package chemaxon.formats;

import chemaxon.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

public class MolExporter implements AutoCloseable {

    private final OutputStream out;
    private final String format;
    private final Element cml = DocumentHelper.createElement("cml");
    private final StringBuilder text = new StringBuilder();

    public MolExporter(OutputStream out, String format) throws IOException {
        this.out = out;
        this.format = check(format);
    }

    /** Adds a molecule: a further MDocument for mrv, a further line for the SMILES formats. */
    public void write(Molecule mol) throws IOException {
        if (format.equals("mrv")) {
            cml.add(document(mol));
        } else {
            text.append(smiles(mol)).append('\n');
        }
    }

    /** Writes everything and closes the stream. */
    @Override
    public void close() throws IOException {
        // Nothing reaches the stream before close in this stub, because write only buffers; the
        // toolkit's exporter writes each molecule to the stream as it is given.
        try (out) {
            out.write((format.equals("mrv") ? xml(cml) : text.toString()).getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String exportToFormat(Molecule mol, String format) throws IOException {
        if (check(format).equals("mrv")) {
            Element root = DocumentHelper.createElement("cml");
            root.add(document(mol));
            return xml(root);
        }
        return smiles(mol);
    }

    private static String check(String format) throws MolFormatException {
        String f = format == null ? "" : format.trim().toLowerCase();
        // This stub knows only these three formats; the toolkit's exporter also writes others,
        // such as sdf and mol, which raise MolFormatException here.
        if (!f.equals("mrv") && !f.equals("smiles") && !f.equals("cxsmarts")) {
            throw new MolFormatException("Unknown format: " + format);
        }
        return f;
    }

    private static String smiles(Molecule mol) throws MolFormatException {
        if (!mol.isReaction()) {
            return smiles(mol.getAtomContainer());
        }
        List<String> r = new ArrayList<>(), p = new ArrayList<>();
        for (Molecule m : mol.getReactants()) {
            r.add(smiles(m));
        }
        for (Molecule m : mol.getProducts()) {
            p.add(smiles(m));
        }
        r.removeIf(String::isEmpty);
        p.removeIf(String::isEmpty);
        return String.join(".", r) + ">>" + String.join(".", p);
    }

    private static String smiles(IAtomContainer c) throws MolFormatException {
        try {
            return c.isEmpty() ? "" : new SmilesGenerator(SmiFlavor.Isomeric | SmiFlavor.UseAromaticSymbols
                    | SmiFlavor.AtomAtomMap).create(c);
        } catch (CDKException e) {
            throw new MolFormatException("Cannot write SMILES: " + e.getMessage(), e);
        }
    }

    private static String xml(Element root) throws IOException {
        StringWriter w = new StringWriter();
        XMLWriter writer = new XMLWriter(w, OutputFormat.createPrettyPrint());
        writer.write(DocumentHelper.createDocument(root));
        writer.close();
        return w.toString();
    }

    private static Element document(Molecule mol) {
        Element doc = DocumentHelper.createElement("MDocument");
        doc.addElement("MChemicalStruct").add(molecule(mol, mol.isReaction() ? "reaction" : "molecule"));
        return doc;
    }

    private static Element molecule(Molecule mol, String name) {
        Element e = DocumentHelper.createElement(name);
        if (mol.properties().getKeys().length > 0) {
            Element list = e.addElement("propertyList");
            for (String key : mol.properties().getKeys()) {
                Element p = list.addElement("property").addAttribute("title", key);
                p.addElement("scalar").setText(mol.getProperty(key));
            }
        }
        if (mol.isReaction()) {
            Element reactants = e.addElement("reactantList"), products = e.addElement("productList");
            mol.getReactants().forEach(m -> reactants.add(molecule(m, "molecule")));
            mol.getProducts().forEach(m -> products.add(molecule(m, "molecule")));
            return e;
        }
        IAtomContainer c = mol.getAtomContainer();
        if (c.isEmpty()) {
            return e;
        }
        Element atoms = e.addElement("atomArray");
        for (IAtom a : c.atoms()) {
            Element ae = atoms.addElement("atom").addAttribute("id", "a" + (a.getIndex() + 1))
                    .addAttribute("elementType", a.getSymbol());
            if (a.getFormalCharge() != null && a.getFormalCharge() != 0) {
                ae.addAttribute("formalCharge", a.getFormalCharge().toString());
            }
            if (a.getMapIdx() > 0) {
                ae.addAttribute("mrvMap", String.valueOf(a.getMapIdx()));
            }
            ae.addAttribute("hydrogenCount", String.valueOf(a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount()));
            if (a.getPoint2d() != null) {
                ae.addAttribute("x2", String.format(Locale.ROOT, "%.4f", a.getPoint2d().x))
                        .addAttribute("y2", String.format(Locale.ROOT, "%.4f", a.getPoint2d().y));
            }
        }
        if (c.getBondCount() > 0) {
            Element bonds = e.addElement("bondArray");
            for (IBond b : c.bonds()) {
                String order = b.isAromatic() ? "A" : b.getOrder() == null || b.getOrder() == IBond.Order.UNSET ? "1"
                        : String.valueOf(b.getOrder().numeric());
                bonds.addElement("bond").addAttribute("atomRefs2", "a" + (b.getBegin().getIndex() + 1) + " a"
                        + (b.getEnd().getIndex() + 1)).addAttribute("order", order);
            }
        }
        return e;
    }
}
