// Stand-in for the host's wrapper of a schema file's schema.
package com.im.uiutil.difui.dfitemchooser;

import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFDataProvider;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

public class DFSchemaWrapper extends DFItemWrapper implements DFSchema {

    public DFSchemaWrapper(SchemaProviderCookie cookie) {
        super(cookie);
    }

    public static DFSchemaWrapper create(DFSchema schema) {
        return schema instanceof DFSchemaWrapper ? (DFSchemaWrapper) schema
                : new DFSchemaWrapper(DIFUtilities.findCapability(schema, SchemaProviderCookie.class));
    }

    /** Null until the schema is connected. */
    public DFSchema getSchema() {
        return cookie.getSchemaProvider(false).getState().getSchema();
    }

    @Override
    public DFSchema resolve() {
        return getSchema();
    }

    public SchemaProviderCookie getSchemaPropviderCookie() {
        return cookie;
    }

    @Override
    public String getId() {
        return "schema:" + cookie.getDataObject().getName();
    }

    @Override
    public String getName() {
        return cookie.getDataObject().getName();
    }

    @Override
    public DFContainer<DFEntity> getEntities() {
        return getSchema().getEntities();
    }

    @Override
    public DFContainer<DFDataTree> getDataTrees() {
        return getSchema().getDataTrees();
    }

    @Override
    public DFLockable getLockable() {
        return getSchema().getLockable();
    }

    @Override
    public DFDataProvider getDataProvider() {
        return getSchema().getDataProvider();
    }
}
