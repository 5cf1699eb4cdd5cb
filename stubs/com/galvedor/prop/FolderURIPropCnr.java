// Stand-in for the platform's folder property: a folder of assets, holding its folders and files.
package com.galvedor.prop;

public class FolderURIPropCnr extends PropCnr {

	public FolderURIPropCnr(Atom name) {
		super(name);
	}
}
