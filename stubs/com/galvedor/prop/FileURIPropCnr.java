// Stand-in for the platform's file property: an asset file and its URL. The URL is not rendered to XML.
package com.galvedor.prop;

import java.net.URL;

public class FileURIPropCnr extends PropCnr {

	private final URL url;

	public FileURIPropCnr(Atom name) {
		this(name, null);
	}

	public FileURIPropCnr(Atom name, URL url) {
		super(name);
		this.url = url;
	}

	public URL getURL() {
		return url;
	}
}
