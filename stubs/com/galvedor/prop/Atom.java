// Stand-in for the platform's property names: one shared instance per name.
package com.galvedor.prop;

import java.util.concurrent.ConcurrentHashMap;

public final class Atom {

	private static final ConcurrentHashMap<String, Atom> ATOMS = new ConcurrentHashMap<>();

	public static final Atom ENV = get("env");
	public static final Atom APPS = get("apps");

	private final String name;

	private Atom(String name) {
		this.name = name;
	}

	public static Atom get(String name) {
		return ATOMS.computeIfAbsent(name, Atom::new);
	}

	@Override
	public String toString() {
		return name;
	}
}
