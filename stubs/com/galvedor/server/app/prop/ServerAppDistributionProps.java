// Stand-in for the platform's distribution settings (root <distribution>), read from its attributes.
package com.galvedor.server.app.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import java.util.List;

public class ServerAppDistributionProps extends PropCnr {

	public ServerAppDistributionProps(Atom name) {
		super(name);
	}

	public String getName() {
		return getPropValue("appName");
	}

	public String getDescription() {
		return getPropValue("description");
	}

	public String getDestinationJar() {
		return getPropValue("destinationJar");
	}

	/** The comma-separated names of sibling Module projects; none gives an empty list. */
	public List<String> getOtherModules() {
		String modules = getPropValue("otherModules");
		return modules == null || modules.isBlank() ? List.of() : List.of(modules.split(","));
	}

	public boolean doJarCompression() {
		return Boolean.parseBoolean(getPropValue("jarCompression"));
	}

	public boolean doJarSeal() {
		return Boolean.parseBoolean(getPropValue("jarSeal"));
	}

	public boolean doIncludeExternals() {
		return Boolean.parseBoolean(getPropValue("includeExternals"));
	}

	public boolean doIncludeAppSource() {
		return Boolean.parseBoolean(getPropValue("includeAppSource"));
	}
}
