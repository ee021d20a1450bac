/*
 * Loads and saves a reactor configuration kept as XML in the primary file, and exposes it through
 * a shared ReactorCookie. The constructor registers that cookie, the editor support and the save
 * cookie in the cookie set. read() parses the file once, guarded by readLock and the bRead flag,
 * and fills the cookie. reload() clears the flag, parses again and marks the object unmodified.
 * SaveReactorCookie writes the cookie's state back using the element and attribute names that
 * read() and parseReactants() look for, so a change to either side must be mirrored in the other.
 */
package com.im.ijc.reactor;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;
import chemaxon.struc.RxnMolecule;

import com.google.common.annotations.VisibleForTesting;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.uiutil.CopyField;
import com.im.uiutil.difui.dfitemchooser.DFEntityWrapper;
import com.im.uiutil.difui.dfitemchooser.DFItemWrapper;
import com.im.uiutil.difui.dfitemchooser.DFListWrapper;
import com.im.uiutil.difui.dfitemchooser.DFSchemaWrapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.dom.DOMDocument;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.netbeans.api.project.FileOwnerQuery;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionReferences;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.MIMEResolver;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.nodes.CookieSet;
import org.openide.util.NbBundle;
import org.xml.sax.SAXException;

@MIMEResolver.Registration(displayName = "#ReactorDataObject.type", resource = "ReactorResolver.xml", position = 200)
@DataObject.Registration(mimeType = "text/x-reactor+xml", displayName = "#ReactorDataObject.type", position = 200)
@ActionReferences({
    // The platform lists these actions in the node's context menu in position order: Open,
    // ExecuteReaction, then Delete.
    @ActionReference(path = "Loaders/text/x-reactor+xml/Actions", id = @ActionID(category = "System", id = "org.openide.actions.OpenAction"), position = 100),
    @ActionReference(path = "Loaders/text/x-reactor+xml/Actions", id = @ActionID(category = "Reactor", id = "com.im.ijc.reactor.ExecuteReaction"), position = 200),
    @ActionReference(path = "Loaders/text/x-reactor+xml/Actions", id = @ActionID(category = "Edit", id = "org.openide.actions.DeleteAction"), position = 300)
})
public class ReactorDataObject extends MultiDataObject {

    // Created in the constructor and shared by read(), parseReactants() and SaveReactorCookie:
    // read() fills it from the file and save() serialises it back.
    private ReactorCookie reactorCookie;
    private static final Logger LOG = Logger.getLogger(ReactorDataObject.class.getName());
    // Guards bRead inside read(), so concurrent callers parse the file at most once.
    private final Object readLock = new Object();
    // Becomes true when a parse is attempted, even one that fails, and is cleared only by
    // reload().
    private boolean bRead;

    public ReactorDataObject(FileObject pf, MultiFileLoader loader) throws DataObjectExistsException, IOException {

        // The cookie is created before it is added to the cookie set, and the editor support gets
        // this object so that opening it can build an editor for this file.
        super(pf, loader);
        CookieSet cookies = getCookieSet();
        this.reactorCookie = new ReactorCookieImpl(this);
        cookies.add(reactorCookie);
        cookies.add(new ReactorEditorSupport(this));
        cookies.add(new SaveReactorCookie());
    }

    // Parses the primary file into reactorCookie, at most once until reload() clears bRead. Read
    // errors show a message and leave the cookie unchanged. An invalid reaction becomes an empty
    // molecule. Missing settings fall back to defaults.
    public void read() {
        synchronized (readLock) {
            if (bRead) {
                return;
            }
            // The flag is set before parsing, so a file that fails to parse is not parsed again by
            // later calls.
            bRead = true;
            FileObject fileObject = ReactorDataObject.this.getPrimaryFile();
            SAXReader reader = new SAXReader();
            // Don't resolve external entities or DTDs
            try {
                // If the parser does not support one of these features, the SAXException is logged
                // and parsing continues with the parser's defaults.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException ex) {
                LOG.log(Level.INFO, ex.getMessage(), ex);
            }
            Document document = null;
            Element root = null;

            try {
                // On a parse error or a missing file the user sees a message and document stays
                // null, so the invalid-data branch below only logs.
                document = reader.read(fileObject.getInputStream());
            } catch (DocumentException ex) {
                LOG.log(Level.INFO, ex.getMessage(), ex);
                ReactorUtils.showErrorMessage(NbBundle.getBundle(ExecuteReaction.class).getString("ReactorEditorSupport.msg.ReactorFileXMLError"));
            } catch (FileNotFoundException ex) {
                LOG.log(Level.INFO, ex.getMessage(), ex);
                ReactorUtils.showErrorMessage(NbBundle.getBundle(ExecuteReaction.class).getString("ReactorEditorSupport.msg.ReactorFileXMLError"));
            }

            if (document != null) {
                root = document.getRootElement();
            }

            // Only the root's local name is compared, ignoring case, so the namespace that save()
            // writes does not stop loading.
            if (root != null && root.getName().equalsIgnoreCase("ReactorConfiguration")) {
                // Stays 0 when there is no reaction or the molecule is not a reaction, and
                // parseReactants() then builds an empty input array.
                int reactantCount = 0;
                String mrv = root.elementText("Reaction");
                if (mrv != null) {
                    try {
                        // The text is read as MRV, the format save() exports.
                        Molecule mol = MolImporter.importMol(mrv, "mrv");
                        reactorCookie.setReaction(mol);
                        if (mol.isReaction()) {
                            reactantCount = RxnMolecule.getReaction(mol).getReactantCount();
                        }
                    } catch (MolFormatException ex) {
                        // A reaction that fails to parse is replaced by an empty molecule, so
                        // later code gets a non-null reaction and reactantCount stays 0.
                        reactorCookie.setReaction(new Molecule());
                        LOG.log(Level.INFO, ex.getMessage(), ex);
                        ReactorUtils.showErrorMessage(NbBundle.getBundle(ExecuteReaction.class).getString("ReactorEditorSupport.msg.InvalidReactionSchema"));
                    }
                } else {
                    reactorCookie.setReaction(new Molecule());
                }
                
                parseReactants(root, reactantCount, fileObject);

                // The element name spelling must match what save() writes. A missing element gives
                // false, and any text other than "true" (any case) also gives false.
                reactorCookie.setShowUnsuccessfulReactions(parseBooleanElement(root, "unuccessfulReactions", false));
                reactorCookie.setSingle(parseBooleanElement(root, "single", false));
                reactorCookie.setIgnoreReactivity(parseBooleanElement(root, "ignoreReactivity", false));
                reactorCookie.setIgnoreSelectivity(parseBooleanElement(root, "ignoreSelectivity", false));
                reactorCookie.setIgnoreTolerance(parseBooleanElement(root, "ignoreTolerance", false));
                reactorCookie.setProductIndexes(parseBooleanElement(root, "productIndexes", false));

                // Set Destination Schema
                Element destination = root.element("Destination");
                // Without a Destination element none of the output setters run, so the cookie
                // keeps whatever output values it already held.
                if (destination != null) {
                    String schemaId = destination.attributeValue("schemaId", "");
                    String schemaPath = destination.attributeValue("schemaPath", "");
                    // Both attributes must be non-empty. Only schemaPath is used for the lookup,
                    // resolved against this file. schemaId is only checked for being empty.
                    if ("".equals(schemaId) || "".equals(schemaPath)) {
                        reactorCookie.setReactorOutputSchema(null);
                    } else {
                        SchemaProviderCookie schemaProviderCookie = ReactorUtils.getSchemaProviderCookie(schemaPath, fileObject);
                        if (schemaProviderCookie != null) {
                            reactorCookie.setReactorOutputSchema(new DFSchemaWrapper(schemaProviderCookie));
                        } else {
                            reactorCookie.setReactorOutputSchema(null);
                        }
                    }
                    // Null when the attribute is absent, since save() writes it only for a
                    // non-null name.
                    String displayedName = destination.attributeValue("displayedName");
                    reactorCookie.setReactorOutputName(displayedName);
                    
                    try {
                        // Negative values are clamped to 0 (for example "-3" gives 0). A
                        // non-numeric value also gives 0 and is logged at FINE.
                        reactorCookie.setOutputType(Math.max(Integer.parseInt(destination.attributeValue("output", "0")), 0));
                    } catch (NumberFormatException ex) {
                        LOG.log(Level.FINE, NbBundle.getBundle(ExecuteReaction.class).getString("ReactorEditorSupport.msg.InvalidOutputType"), ex);
                        reactorCookie.setOutputType(0);
                    }
                    try {
                        // Defaults to 1 when absent or non-numeric. Unlike output, this value is
                        // not clamped.
                        reactorCookie.setIterationMode(Integer.parseInt(destination.attributeValue("mode", "1")));
                    } catch (NumberFormatException ex) {
                        LOG.log(Level.INFO, NbBundle.getBundle(ExecuteReaction.class).getString("ReactorEditorSupport.msg.InvalidOutputMode"), ex);
                        reactorCookie.setIterationMode(1);
                    }
                }
            } else {
                // Reached when the file could not be read, has no root, or the root is not
                // ReactorConfiguration. The cookie is left unchanged.
                LOG.log(Level.INFO, NbBundle.getBundle(ExecuteReaction.class).getString("ReactorEditorSupport.msg.InvalidXMLData"));
            }
        }
    }

    @Override
    protected void handleDelete() throws IOException {
        // The editor is closed later on the event thread, while the file deletion below runs right
        // away on the calling thread. The ReactorEditorSupport found here is the one the
        // constructor added to the cookie set.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ReactorEditorSupport res = ReactorDataObject.this.getLookup().lookup(ReactorEditorSupport.class);
                res.close();
            }
        });
        super.handleDelete();
    }

    // Builds one slot per reactant of the reaction, filled from the Reactant elements in document
    // order. For example, a two-reactant reaction with three saved elements uses only the first
    // two. With one saved element, slot 1 stays null. A slot whose schemaId or entityId is empty,
    // or whose schema cannot be resolved, keeps a null item and an empty copy-field list. Expects
    // a Reactants element under root.
    private void parseReactants(Element root, int reactantCount, FileObject fileObject)
      throws MissingResourceException {
        // Set Reactants
        List<Element> reactantList = root.element("Reactants").elements();
        // The length follows the reaction, not the file, so saved reactants beyond the reaction's
        // reactant count are dropped.
        ReactorInput[] items = new ReactorInput[reactantCount];
        int count = Math.min(reactantCount, reactantList.size());
        for (int i = 0; i < count; i++) {
            items[i] = new ReactorInput(null, i, new ArrayList<CopyField>());
            Element reactantEl = reactantList.get(i);
            // Ids are trimmed before the emptiness checks below. schemaPath is used as written.
            String schemaId = reactantEl.attributeValue("schemaId", "").trim();
            String entityId = reactantEl.attributeValue("entityId", "").trim();
            String listId = reactantEl.attributeValue("listId", "").trim();
            String schemaPath = reactantEl.attributeValue("schemaPath", "");
            // Both default to null. Index generation is enabled further down only when
            // indexFieldName is present, matching save(), which writes these attributes only when
            // generation is on.
            String indexFieldId = reactantEl.attributeValue("indexFieldId", null);
            String indexFieldName = reactantEl.attributeValue("indexFieldName", null);
            // Absent gives 1. A value that is not a plain integer makes Integer.parseInt throw
            // NumberFormatException, which is not caught in this method or in read().
            int ratio = parseInt(reactantEl, "ratio", 1);
            List<CopyField> copyFields = new ArrayList<>();
            for (Element cf : reactantEl.elements("copyField")) {
                copyFields.add(new CopyField(
                        cf.attributeValue("srcFieldId"),
                        cf.attributeValue("fieldName"),
                        cf.attributeValue("columnName"),
                        cf.attributeValue("fieldId")));
            }
            // The copy fields parsed above are used only when the reactant has a resolvable item.
            if ("".equalsIgnoreCase(schemaId) || "".equalsIgnoreCase(entityId)) {
                continue;
            }
            SchemaProviderCookie schemaCookie = ReactorUtils.getSchemaProviderCookie(schemaPath, fileObject);
            if (schemaCookie != null) {
                // A non-empty listId selects a list wrapper for that list of the entity. Otherwise
                // the whole entity is wrapped.
                DFItemWrapper item = !"".equals(listId)
                        ? new DFListWrapper(schemaCookie, entityId, listId)
                        : new DFEntityWrapper(schemaCookie, entityId);
                ReactorInput ri = items[i];
                ri.setItem(item);
                ri.setCopyFields(copyFields);
                ri.setRatio(ratio);
                if (indexFieldName != null) {
                    ri.setGenerateReactantIndex(true);
                    ri.setReactantIndexFieldId(indexFieldId);
                    ri.setReactantIndexFieldName(indexFieldName);
                }
            }
        }
        // The whole array is handed over, including any slots still null when the file held fewer
        // reactants than the reaction.
        reactorCookie.setReactorInput(items);
    }

    // Clears the read flag and parses the file again into the same cookie. It then marks the
    // object unmodified, because its state now matches the file.
    public void reload() {
        bRead = false;
        this.read();
        setModified(false);
    }
    
    /**
     * defaultVal is used when the attribute is absent.
     */
    private int parseInt(Element reactantEl, String attrName, int defaultVal) {
        // The default goes through String.valueOf so that one parse path serves both cases. A
        // present value is not trimmed, so " 2" throws NumberFormatException.
        String val = reactantEl.attributeValue(attrName, String.valueOf(defaultVal));
        return Integer.parseInt(val);
    }

    private boolean parseBooleanElement(Element element, String name, boolean defaultVal) {
        // elementTextTrim returns null when the child element is absent, which selects defaultVal.
        String val = element.elementTextTrim(name);
        return val == null ? defaultVal : Boolean.parseBoolean(val);
    }
    
    // Writes reactorCookie back to the primary file as pretty-printed XML in the layout read()
    // parses.
    @VisibleForTesting
    public final class SaveReactorCookie implements SaveCookie {

        @VisibleForTesting
        private String schemaPath;

        @Override
        public void save() throws IOException {
            // The file is locked for the whole write. On success the lock is released and nulled,
            // so the finally block does not release it twice. On failure the finally block
            // releases it.
            FileLock lock = null;
            XMLWriter writer = null;
            try {
                lock = getPrimaryFile().lock();
                OutputStream outputStream = ReactorDataObject.this.getPrimaryFile().getOutputStream(lock);
                writer = new XMLWriter(outputStream, OutputFormat.createPrettyPrint());
                Document document = new DOMDocument();

                // The root is created in a namespace with URI "chemaxon_reactor". Children are
                // added by plain name, and read() looks them up the same way.
                Namespace ns = Namespace.get("chemaxon_reactor");
                QName rootName = QName.get("ReactorConfiguration", ns);
                Element root = DocumentHelper.createElement(rootName);
                document.setRootElement(root);

                // Exported as MRV so read() can import it back with MolImporter.
                root.addElement("Reaction").setText(MolExporter.exportToFormat(reactorCookie.getReaction(), "mrv"));
                root.addElement("unuccessfulReactions").setText(String.valueOf(reactorCookie.isShowUnsuccessfulReactions()));
                root.addElement("single").setText(String.valueOf(reactorCookie.isSingle()));
                root.addElement("ignoreReactivity").setText(String.valueOf(reactorCookie.isIgnoreReactivity()));
                root.addElement("ignoreSelectivity").setText(String.valueOf(reactorCookie.isIgnoreSelectivity()));
                root.addElement("ignoreTolerance").setText(String.valueOf(reactorCookie.isIgnoreTolerance()));
                root.addElement("productIndexes").setText(String.valueOf(reactorCookie.isProductIndexes()));

                Element reactants = root.addElement("Reactants");

                // One Reactant element per input, in array order, because read() maps elements to
                // reactant slots by position.
                for (ReactorInput reactorInput : reactorCookie.getReactorInput()) {
                    Element reactant = reactants.addElement("Reactant");
                    DFEntityWrapper entity = reactorInput.getEntity();
                    DFList list = null;
                    DFItem item = reactorInput.getItem();
                    // The list id is written only when the item is a DFList, which read() uses to
                    // choose DFListWrapper over DFEntityWrapper.
                    if (item instanceof DFList) {
                        list = (DFList) item;
                    }
                    // For an invalid or missing entity only copyField children are written. On
                    // reload such a reactant has empty ids and so gets no item.
                    if (entity != null && entity.isValid()) {
                        if (list != null) {
                            reactant.addAttribute("listId", list.getId());
                        }
                        reactant.addAttribute("entityId", entity.getId());
                        reactant.addAttribute("schemaId", entity.getSchema().getId());
                        reactant.addAttribute("schemaPath", getSchemaPath(entity.getSchemaWrapper()));
                        // Written only with a valid entity. When absent, read() falls back to a
                        // ratio of 1.
                        reactant.addAttribute("ratio", String.valueOf(reactorInput.getRatio()));
                        if (reactorInput.isGenerateReactantIndex()) {
                            addNonNullAttribute(reactant, "indexFieldId", reactorInput.getReactantIndexFieldId());
                            addNonNullAttribute(reactant, "indexFieldName", reactorInput.getReactantIndexFieldName());
                        }
                    }
                    for (CopyField cf : reactorInput.getCopyFields()) {
                        Element cfEl = reactant.addElement("copyField");
                        addNonNullAttribute(cfEl, "srcFieldId", cf.getSrcFieldId());
                        addNonNullAttribute(cfEl, "fieldName", cf.getFieldName());
                        addNonNullAttribute(cfEl, "columnName", cf.getColumnName());
                        addNonNullAttribute(cfEl, "fieldId", cf.getFieldId());
                    }
                }
                Element destination = root.addElement("Destination");
                // The destination schema is written only when present and valid. Otherwise read()
                // sets the output schema to null.
                if (reactorCookie.getReactorOutputSchema() != null) {
                    DFSchemaWrapper schema = reactorCookie.getReactorOutputSchema();
                    if (schema != null && schema.isValid()) {
                        destination.addAttribute("schemaId", schema.getId());
                        destination.addAttribute("schemaPath", getSchemaPath(schema));
                    }
                }
                if (reactorCookie.getReactorOutputName() != null) {
                    destination.addAttribute("displayedName", reactorCookie.getReactorOutputName());
                }
                // Output type and iteration mode are always written, so read() uses its defaults
                // only for files from elsewhere.
                destination.addAttribute("output", String.valueOf(reactorCookie.getOutputType()));
                destination.addAttribute("mode", String.valueOf(reactorCookie.getIterationMode()));
                writer.write(document);
                // The stream is flushed before the lock is released, so the data is written while
                // the file is still locked.
                outputStream.flush();
                lock.releaseLock();
                lock = null;
            } catch (IOException ex) {
                // Failures are logged and passed on, so the caller keeps the edits and can tell the user.
                Logger.getLogger(SaveReactorCookie.class.getName()).log(Level.SEVERE,
                      NbBundle.getBundle(ReactorDataObject.class).getString("ReactorDataObject.msg.SaveFailed"), ex);
                // Rethrown after logging so the caller learns the save failed and the object is
                // not treated as saved.
                throw ex;
            } finally {
                // An error from closing the writer is ignored, so it cannot hide the exception
                // rethrown above.
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException ex) {
                    // nop
                }
                if (lock != null) {
                    lock.releaseLock();
                }
            }
        }

        @VisibleForTesting
        public void setSchemaPath(String schemaPath) {
            this.schemaPath = schemaPath;
        }
        
        /**
         * Returns the override if set. Otherwise it returns the schema file's path relative to its
         * owning project's directory. This is the value read() passes to
         * ReactorUtils.getSchemaProviderCookie along with this file.
         */
        private String getSchemaPath(DFSchemaWrapper schema) {
            if (schemaPath != null) {
                return schemaPath;
            }
            SchemaProviderCookie spc = schema.getSchemaPropviderCookie();
            final FileObject schemaFo = spc.getDataObject().getPrimaryFile();
            return FileUtil.getRelativePath(FileOwnerQuery.getOwner(schemaFo).getProjectDirectory(), schemaFo);
        }

        /**
         * Skipping nulls keeps absent values absent. read() then gets null for them from
         * attributeValue.
         */
        private void addNonNullAttribute(Element el, String attrName, String value) {
            if (value != null) {
                el.addAttribute(attrName, value);
            }
        }

    }


}
