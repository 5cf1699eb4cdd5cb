// Stand-in for the platform's property container: a property with ordered child properties.
package com.galvedor.prop;

import com.galvedor.text.DefaultInfoHolder;
import com.galvedor.text.ValidationKStringInfoProviderHolder;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class PropCnr extends GProp {

	private final ArrayList<GProp> props = new ArrayList<>();
	private Object owner;
	private EnvProps env;
	private PropMgr propMgr;

	public PropCnr(Atom name) {
		super(name);
	}

	public void initialize(Object owner, EnvProps env) {
		this.owner = owner;
		this.env = env;
	}

	public void initialize(PropMgr propMgr) {
		this.propMgr = propMgr;
	}

	public void dispose() {
		owner = null;
		env = null;
		propMgr = null;
	}

	public void addProp(GProp prop) {
		prop.parent = this;
		props.add(prop);
	}

	/** Returns false when prop is no child of this container. */
	public boolean removeProp2(GProp prop) {
		if (!props.remove(prop)) {
			return false;
		}
		prop.parent = null;
		return true;
	}

	public void removeProp(GProp prop) throws PropException {
		if (!removeProp2(prop)) {
			throw new PropException(prop, "Property '"+prop.getPropName()+"' is not in '"+getPropName()+"'");
		}
	}

	public void removeAllProps() throws PropException {
		for (GProp prop : getProps()) {
			removeProp(prop);
		}
	}

	/** A copy, so callers may remove while iterating. */
	public GProp[] getProps() {
		return props.toArray(new GProp[0]);
	}

	/** An array of the given class, holding the children that are instances of it. */
	public GProp[] getProps(Class<? extends GProp> type) {
		return props.stream().filter(type::isInstance).toArray(n -> (GProp[]) Array.newInstance(type, n));
	}

	/** The first child of the given name and class, or null. */
	public GProp getProp(String name, Class<? extends GProp> type) {
		for (GProp prop : props) {
			if (prop.getPropName().equals(name) && type.isInstance(prop)) {
				return prop;
			}
		}
		return null;
	}

	GProp findProp(String path) {
		GProp prop = this;
		for (String name : path.split("/")) {
			prop = prop instanceof PropCnr cnr ? cnr.getProp(name, GProp.class) : null;
			if (prop == null) {
				return null;
			}
		}
		return prop;
	}

	/**
	 * Sets an error item on each property of this tree that has a bad reference. Texts are checked
	 * only when a holder is installed in DefaultInfoHolder. This stand-in always walks the whole tree.
	 */
	public void resolveReferences(boolean notify) {
		PropCnr root = this;
		while (root.parent != null) {
			root = root.parent;
		}
		resolve(root, DefaultInfoHolder.getKStringInfoProviderHolder());
	}

	@Override
	void resolve(PropCnr root, ValidationKStringInfoProviderHolder texts) {
		super.resolve(root, texts);
		for (GProp prop : props) {
			prop.resolve(root, texts);
		}
	}

	/** Collects, depth-first, the properties that have an error item. */
	public void getErroredPropItems(List<PropErrorItemOrigin> list, boolean recursive) {
		collectErrors(list, recursive);
	}

	@Override
	void collectErrors(List<PropErrorItemOrigin> list, boolean recursive) {
		super.collectErrors(list, recursive);
		if (recursive) {
			for (GProp prop : props) {
				prop.collectErrors(list, true);
			}
		}
	}

	@Override
	void list(PrintStream out, String indent) {
		super.list(out, indent);
		for (GProp prop : props) {
			prop.list(out, indent+"  ");
		}
	}
}
