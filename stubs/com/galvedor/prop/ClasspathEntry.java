// Stand-in for the platform's classpath entry of a Module project.
package com.galvedor.prop;

public class ClasspathEntry {

	public enum Type {
		EXTERNAL_LIBRARY, EXTERNAL_DIRECTORY, PROJECT_LIBRARY, PROJECT_DIRECTORY, SOURCE_DIRECTORY, PROJECT, CONTAINER
	}

	public final Type type;
	public final String path;

	public ClasspathEntry(Type type, String path) {
		this.type = type;
		this.path = path;
	}
}
