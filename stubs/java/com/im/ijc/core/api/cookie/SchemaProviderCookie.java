// Stand-in for the host's cookie of a schema file: gives the schema provider, connecting it on request.
package com.im.ijc.core.api.cookie;

import com.im.df.api.DFSchemaProvider;

import org.openide.loaders.DataObject;
import org.openide.nodes.Node;

public interface SchemaProviderCookie extends Node.Cookie {

    DFSchemaProvider getSchemaProvider(boolean connect);

    DataObject getDataObject();
}
