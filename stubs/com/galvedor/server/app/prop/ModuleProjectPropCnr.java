// Stand-in for the platform's Module project property (root <module>): its <settings>, optional
// <push> and <pwa> children, and the directory it was loaded from.
package com.galvedor.server.app.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PropCnr;

import java.io.File;

public class ModuleProjectPropCnr extends PropCnr {

	private File developmentDirectory;

	public ModuleProjectPropCnr(Atom name) {
		super(name);
	}

	public ModuleProjectSettings getSettings() {
		return new ModuleProjectSettings((PropCnr) getProp("settings", PropCnr.class));
	}

	public PropCnr getPushProps() {
		return (PropCnr) getProp("push", PropCnr.class);
	}

	public PropCnr getPWAProps() {
		return (PropCnr) getProp("pwa", PropCnr.class);
	}

	public File getDevelopmentDirectory() {
		return developmentDirectory;
	}

	public void setDevelopmentDirectory(File developmentDirectory) {
		this.developmentDirectory = developmentDirectory;
	}
}
