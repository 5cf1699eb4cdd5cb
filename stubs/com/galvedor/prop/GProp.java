// Stand-in for the platform's property: a name, string values, a read-only flag and an error item,
// in a tree of PropCnr containers.
package com.galvedor.prop;

import com.galvedor.text.ValidationKStringInfoProviderHolder;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class GProp {

	/** "${A/b/c}" names a property by its path of names below the root, "#{key}" names a text. */
	private static final Pattern REFERENCE = Pattern.compile("([$#])\\{([^}]*)\\}");

	/** The XML element name it was loaded from; null for a property made in code. */
	String tag;
	final LinkedHashMap<String, String> values = new LinkedHashMap<>();
	PropCnr parent;
	private Atom name;
	private boolean readOnly;
	private PropErrorItem error;

	protected GProp(Atom name) {
		this.name = name;
	}

	public String getPropName() {
		return name.toString();
	}

	public void renameProp(Atom name) {
		this.name = name;
	}

	public GProp getParent() {
		return parent;
	}

	public String getPropValue(String key) {
		return values.get(key);
	}

	public boolean isPropReadOnly() {
		return readOnly;
	}

	public void setPropReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isPropForEditor() {
		return "true".equals(values.get("editor"));
	}

	public void setPropError(PropErrorItem error) {
		this.error = error;
	}

	/** The path of names below the root, e.g. "Main/start". */
	public String getReferencePropName() {
		String path = getPropName();
		for (GProp prop = parent; prop != null && prop.parent != null; prop = prop.parent) {
			path = prop.getPropName()+"/"+path;
		}
		return path;
	}

	public void list(PrintStream out) {
		list(out, "");
	}

	void list(PrintStream out, String indent) {
		out.println(indent+"<"+tag+"> "+getPropName()+" "+values);
	}

	/** Sets an error item for each bad reference in the values; the most severe one is kept. */
	void resolve(PropCnr root, ValidationKStringInfoProviderHolder texts) {
		for (String value : values.values()) {
			Matcher m = REFERENCE.matcher(value);
			while (m.find()) {
				if (m.group(1).equals("$")) {
					if (root.findProp(m.group(2)) == null) {
						addError("Reference '"+m.group()+"' is not found", 1);
					}
				} else if (texts != null && texts.getText(m.group(2)) == null) {
					addError("Text '"+m.group()+"' is unknown", 2);
				}
			}
		}
	}

	private void addError(String message, int severity) {
		if (error == null || severity < error.getSeverity()) {
			error = new PropErrorItem(message, severity);
		}
	}

	void collectErrors(List<PropErrorItemOrigin> list, boolean recursive) {
		if (error != null) {
			list.add(new PropErrorItemOrigin(this, error));
		}
	}
}
