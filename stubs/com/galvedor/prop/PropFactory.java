// Stand-in for the platform's property factory: reads and writes property trees as XML, one element
// per property, its class chosen by the prop definitions (props.properties beside this class).
package com.galvedor.prop;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Builds PropCnr trees from XML. Each element becomes an instance of the class its tag maps to in
 * the loaded definitions, or a plain PropCnr when there is none. Every attribute except name
 * becomes a value, and children follow in document order. createDocument writes a tree back; a
 * property with no tag takes the key of the definition whose class name matches its own. The
 * version arguments are ignored, and each property manager is a new, empty PropMgr.
 */
public class PropFactory {

	private static final String DEFINITIONS = "props.properties";

	private final ClassLoader classLoader;
	private final Properties definitions = new Properties();

	public PropFactory(int version, ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public void loadPropDefinitions() throws IOException {
		try (InputStream in = PropFactory.class.getResourceAsStream(DEFINITIONS)) {
			if (in == null) {
				throw new FileNotFoundException("Prop definitions '"+DEFINITIONS+"' are not found beside "+PropFactory.class.getName());
			}
			definitions.load(in);
		}
	}

	public PropMgr createPropertyManager(int version, Object parent) {
		return new PropMgr();
	}

	/** Reads the tree; with readOnly every property of it is read-only. */
	public PropCnr loadPropTree(PropMgr propMgr, String path, InputStream in, boolean readOnly) throws IOException {
		try {
			return createProp(newDocumentBuilder().parse(in, path).getDocumentElement(), readOnly);
		} catch (SAXException e) {
			throw new IOException("File '"+path+"': "+e.getMessage(), e);
		}
	}

	private PropCnr createProp(Element element, boolean readOnly) throws IOException {
		String tag = element.getTagName();
		Atom name = Atom.get(element.hasAttribute("name") ? element.getAttribute("name") : tag);
		String className = definitions.getProperty(tag);
		PropCnr prop;
		try {
			prop = className == null ? new PropCnr(name) : (PropCnr) Class.forName(className, true, classLoader).getConstructor(Atom.class).newInstance(name);
		} catch (ReflectiveOperationException e) {
			throw new IOException("Property class '"+className+"' of <"+tag+"> cannot be created", e);
		}
		prop.tag = tag;
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			if (!attribute.getNodeName().equals("name")) {
				prop.values.put(attribute.getNodeName(), attribute.getNodeValue());
			}
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element childElement) {
				prop.addProp(createProp(childElement, readOnly));
			}
		}
		prop.setPropReadOnly(readOnly);
		return prop;
	}

	/** Renders the tree as loadPropTree reads it. */
	public Document createDocument(PropCnr root) throws IOException {
		Document document = newDocumentBuilder().newDocument();
		document.appendChild(createElement(document, root));
		return document;
	}

	private Element createElement(Document document, GProp prop) {
		// A property made in code has no tag: its class's prop definition gives it.
		String tag = prop.tag;
		for (Map.Entry<Object, Object> definition : definitions.entrySet()) {
			if (tag == null && definition.getValue().equals(prop.getClass().getName())) {
				tag = (String) definition.getKey();
			}
		}
		Element element = document.createElement(tag);
		element.setAttribute("name", prop.getPropName());
		prop.values.forEach(element::setAttribute);
		if (prop instanceof PropCnr cnr) {
			for (GProp child : cnr.getProps()) {
				element.appendChild(createElement(document, child));
			}
		}
		return element;
	}

	private static DocumentBuilder newDocumentBuilder() throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
	}
}
