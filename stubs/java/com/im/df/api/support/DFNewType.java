// Stand-in for the host's kind of new item that a container can create.
package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRW;

import java.util.List;

public interface DFNewType<T> {

    DFNewTypeOptions getOptions();

    List<T> create(DFEnvironmentRW env);
}
