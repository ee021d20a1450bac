// Stand-in for the host's provider of a schema: its state holds the schema once connected.
package com.im.df.api;

import com.im.df.api.ddl.DFSchema;

public class DFSchemaProvider {

    public interface State {
        DFSchema getSchema();
    }

    private volatile DFSchema schema;

    public State getState() {
        return () -> schema;
    }

    public void setSchema(DFSchema schema) {
        this.schema = schema;
    }
}
