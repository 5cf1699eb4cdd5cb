// Stand-in for the platform's property manager: the handle that property trees are loaded and
// initialized with. This stand-in keeps no state.
package com.galvedor.prop;

public class PropMgr {
}
