// Stand-in for the host program's schema file type: a *.schema file (format in SchemaFile) whose
// lookup holds the SchemaProviderCookie that connects its in-memory schema.
package com.im.ijc.host;

import com.im.df.api.DFSchemaProvider;
import com.im.df.memory.SchemaFile;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.MIMEResolver;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.util.Lookup;

@MIMEResolver.ExtensionRegistration(displayName = "Schema files", extension = "schema", mimeType = SchemaDataObject.MIME_TYPE, position = 300)
@DataObject.Registration(mimeType = SchemaDataObject.MIME_TYPE, displayName = "Schema file", position = 300)
public class SchemaDataObject extends MultiDataObject {

    static final String MIME_TYPE = "text/x-host-schema";

    public SchemaDataObject(FileObject file, MultiFileLoader loader) throws DataObjectExistsException {
        super(file, loader);
        getCookieSet().add(new Provider());
    }

    @Override
    public Lookup getLookup() {
        return getCookieSet().getLookup();
    }

    private final class Provider implements SchemaProviderCookie {

        private final DFSchemaProvider provider = new DFSchemaProvider();

        /** Reads the schema file when asked to connect and not yet connected. */
        @Override
        public synchronized DFSchemaProvider getSchemaProvider(boolean connect) {
            if (connect && provider.getState().getSchema() == null) {
                try (Reader in = new InputStreamReader(getPrimaryFile().getInputStream(), StandardCharsets.UTF_8)) {
                    provider.setSchema(SchemaFile.read(getName(), in, this));
                } catch (IOException ex) {
                    Logger.getLogger(SchemaDataObject.class.getName()).log(Level.WARNING, null, ex);
                    DialogDisplayer.getDefault().notifyLater(new NotifyDescriptor.Message(ex.getMessage(), NotifyDescriptor.ERROR_MESSAGE));
                }
            }
            return provider;
        }

        @Override
        public DataObject getDataObject() {
            return SchemaDataObject.this;
        }
    }
}
