// Stand-in for the platform's environment properties: the container a property root is initialized with.
package com.galvedor.prop;

public class EnvProps extends PropCnr {

	public EnvProps(Atom name) {
		super(name);
	}
}
