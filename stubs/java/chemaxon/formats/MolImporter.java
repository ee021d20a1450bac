// Stand-in for the chemistry toolkit's MolImporter: reads "mrv" XML documents (a cml root holding
// MDocument elements, see MolExporter) and, through importMol, "smiles" / reaction SMILES text.
package chemaxon.formats;

import chemaxon.struc.MDocument;
import chemaxon.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.xml.sax.InputSource;

public class MolImporter {

    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private final InputStream in;
    private List<Element> docs;
    private int next;

    /** Keeps the stream (an mrv file) until the first nextDoc reads it whole and closes it. */
    public MolImporter(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("No input stream");
        }
        this.in = in;
    }

    public MolImporter(String fileName) throws IOException {
        this(new FileInputStream(fileName));
    }

    /** The next document of the file, null at the end. */
    public MDocument nextDoc() throws IOException {
        // In this stub any stream is read whole, and as mrv, on the first call; the toolkit's
        // importer also recognises other file formats, such as SDF and SMILES.
        if (docs == null) {
            byte[] data;
            try (in) {
                data = in.readAllBytes();
            }
            docs = new String(data, StandardCharsets.UTF_8).isBlank() ? List.of()
                    : documents(parse(new InputSource(new ByteArrayInputStream(data))));
        }
        return next < docs.size() ? new MDocument(molecule(docs.get(next++))) : null;
    }

    /** Closes the stream, read or not. */
    public void close() throws IOException {
        in.close();
    }

    public static Molecule importMol(String text, String format) throws MolFormatException {
        String f = format == null ? "" : format.trim().toLowerCase();
        if (f.equals("mrv")) {
            List<Element> docs = documents(parse(new InputSource(new StringReader(text))));
            if (docs.isEmpty()) {
                throw new MolFormatException("No molecule in the mrv text");
            }
            return molecule(docs.get(0));
        }
        // cxsmarts is parsed as plain SMILES here, unlike in the toolkit, which reads SMARTS query
        // atoms and bonds.
        if (f.equals("smiles") || f.equals("cxsmarts")) {
            return smiles(text.trim());
        }
        throw new MolFormatException("Unknown format: " + format);
    }

    private static Molecule smiles(String text) throws MolFormatException {
        SmilesParser parser = new SmilesParser(BUILDER);
        try {
            if (!text.contains(">")) {
                return new Molecule(text.isEmpty() ? BUILDER.newAtomContainer() : parser.parseSmiles(text));
            }
            IReaction rxn = parser.parseReactionSmiles(text);
            List<Molecule> reactants = new ArrayList<>(), products = new ArrayList<>();
            rxn.getReactants().atomContainers().forEach(c -> reactants.add(new Molecule(c)));
            rxn.getProducts().atomContainers().forEach(c -> products.add(new Molecule(c)));
            return new Molecule(reactants, products);
        } catch (InvalidSmilesException e) {
            throw new MolFormatException("Invalid SMILES: " + text, e);
        }
    }

    private static Document parse(InputSource source) throws MolFormatException {
        try {
            return SAXReader.createDefault().read(source);
        } catch (DocumentException e) {
            throw new MolFormatException("Not a well formed mrv document: " + e.getMessage(), e);
        }
    }

    /** The molecule or reaction element of each MDocument; a document without one is an error. */
    private static List<Element> documents(Document doc) throws MolFormatException {
        Element root = doc.getRootElement();
        List<Element> docs = root.getName().equals("MDocument") ? List.of(root) : root.elements("MDocument");
        List<Element> structs = new ArrayList<>();
        for (Element d : docs) {
            Element struct = d.element("MChemicalStruct");
            Element m = struct == null ? null
                    : struct.element("reaction") != null ? struct.element("reaction") : struct.element("molecule");
            if (m == null) {
                throw new MolFormatException("An MDocument without a molecule");
            }
            structs.add(m);
        }
        return structs;
    }

    private static Molecule molecule(Element e) throws MolFormatException {
        Molecule mol;
        if (e.getName().equals("reaction")) {
            List<Molecule> reactants = new ArrayList<>(), products = new ArrayList<>();
            for (Element m : list(e.element("reactantList"))) {
                reactants.add(molecule(m));
            }
            for (Element m : list(e.element("productList"))) {
                products.add(molecule(m));
            }
            mol = new Molecule(reactants, products);
        } else {
            mol = new Molecule(atoms(e));
        }
        Element props = e.element("propertyList");
        if (props != null) {
            for (Element p : props.elements("property")) {
                mol.setProperty(p.attributeValue("title"), p.elementText("scalar"));
            }
        }
        return mol;
    }

    private static List<Element> list(Element e) {
        return e == null ? List.of() : e.elements("molecule");
    }

    private static IAtomContainer atoms(Element e) throws MolFormatException {
        IAtomContainer c = BUILDER.newAtomContainer();
        Map<String, IAtom> ids = new HashMap<>();
        try {
            Element atomArray = e.element("atomArray");
            for (Element a : atomArray == null ? List.<Element>of() : atomArray.elements("atom")) {
                IAtom atom = BUILDER.newAtom();
                atom.setSymbol(a.attributeValue("elementType"));
                atom.setAtomicNumber(Elements.ofString(atom.getSymbol()).number());
                atom.setFormalCharge(Integer.parseInt(a.attributeValue("formalCharge", "0")));
                atom.setImplicitHydrogenCount(Integer.parseInt(a.attributeValue("hydrogenCount", "0")));
                atom.setMapIdx(Integer.parseInt(a.attributeValue("mrvMap", "0")));
                if (a.attributeValue("x2") != null) {
                    atom.setPoint2d(new Point2d(Double.parseDouble(a.attributeValue("x2")),
                            Double.parseDouble(a.attributeValue("y2", "0"))));
                }
                c.addAtom(atom);
                ids.put(a.attributeValue("id"), c.getAtom(c.getAtomCount() - 1));
            }
            Element bondArray = e.element("bondArray");
            boolean aromatic = false;
            for (Element b : bondArray == null ? List.<Element>of() : bondArray.elements("bond")) {
                String[] refs = b.attributeValue("atomRefs2", "").trim().split("\\s+");
                IAtom a1 = ids.get(refs[0]), a2 = refs.length > 1 ? ids.get(refs[1]) : null;
                if (a1 == null || a2 == null) {
                    throw new MolFormatException("Bad bond atom references: " + b.attributeValue("atomRefs2"));
                }
                String order = b.attributeValue("order", "1");
                IBond bond = c.newBond(a1, a2, order.equals("A") ? IBond.Order.UNSET : IBond.Order.values()[Integer.parseInt(order) - 1]);
                if (order.equals("A")) {
                    aromatic = true;
                    bond.setIsAromatic(true);
                    a1.setIsAromatic(true);
                    a2.setIsAromatic(true);
                }
            }
            if (aromatic) {
                Kekulization.kekulize(c);
            }
        } catch (RuntimeException ex) {
            throw new MolFormatException("Bad mrv molecule: " + ex, ex);
        } catch (CDKException ex) {
            throw new MolFormatException("Cannot assign aromatic bond orders: " + ex.getMessage(), ex);
        }
        return c;
    }
}
