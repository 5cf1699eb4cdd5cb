// Stand-in for the platform's application root property: holds the Module projects.
package com.galvedor.server.app.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class AppPropCnr extends PropCnr {

	public AppPropCnr(Atom name) {
		super(name);
	}

	public ModuleProjectPropCnr[] getModuleProjects() {
		return (ModuleProjectPropCnr[]) getProps(ModuleProjectPropCnr.class);
	}
}
