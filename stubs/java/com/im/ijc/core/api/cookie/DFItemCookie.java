// Stand-in for the host's cookie of a node that shows a data item.
package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFItem;

import org.openide.nodes.Node;

public interface DFItemCookie extends Node.Cookie {

    DFItem getItem();
}
