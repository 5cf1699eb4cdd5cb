// Stand-in for the platform's Module project settings: wraps the <settings> property and its
// <classpath> children.
package com.galvedor.prop;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Reads the classpath children of a settings container and replaces them. New entries are appended
 * after any remaining children, and read-only settings are refused.
 */
public class ModuleProjectSettings {

	private static final String CLASSPATH = "classpath";

	private final PropCnr settings;

	public ModuleProjectSettings(PropCnr settings) {
		this.settings = settings;
	}

	public PropCnr getMainPropCnr() {
		return settings;
	}

	public String getPlugins() {
		return settings.getPropValue("plugins");
	}

	public List<ClasspathEntry> getClasspathEntries() {
		ArrayList<ClasspathEntry> entries = new ArrayList<>();
		for (GProp prop : settings.getProps()) {
			if (CLASSPATH.equals(prop.tag)) {
				entries.add(new ClasspathEntry(ClasspathEntry.Type.valueOf(prop.getPropValue("type")), Objects.toString(prop.getPropValue("path"), "")));
			}
		}
		return entries;
	}

	/** Replaces the <classpath> children; refused while the settings are read-only. */
	public void setClasspath(List<ClasspathEntry> classpath) {
		if (settings.isPropReadOnly()) {
			throw new IllegalStateException("The settings '"+settings.getReferencePropName()+"' are read-only");
		}
		for (GProp prop : settings.getProps()) {
			if (CLASSPATH.equals(prop.tag)) {
				settings.removeProp2(prop);
			}
		}
		for (ClasspathEntry entry : classpath) {
			PropCnr prop = new PropCnr(Atom.get(CLASSPATH));
			prop.tag = CLASSPATH;
			prop.values.put("type", entry.type.name());
			prop.values.put("path", entry.path);
			settings.addProp(prop);
		}
	}
}
