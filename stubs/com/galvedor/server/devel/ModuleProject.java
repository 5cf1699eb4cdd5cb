// Stand-in for the platform's Module project loader: reads <dir>/.module and adds its assets folder.
package com.galvedor.server.devel;

import com.galvedor.prop.Atom;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.FolderURIPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.server.IAppLoader;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class ModuleProject {

	/** Without an assets folder, the Module project gets no "assets" child. */
	public static ModuleProjectPropCnr loadModuleProject(IAppLoader loader, File dir, Object monitor, boolean verbose) throws IOException, PropException {
		File file = new File(dir, ".module");
		PropCnr root = loader.loadFile(file);
		if (!(root instanceof ModuleProjectPropCnr mp)) {
			throw new PropException(root, "File '"+file.getPath()+"' holds no Module project");
		}
		mp.setDevelopmentDirectory(dir);
		File assets = new File(dir, "assets");
		if (assets.isDirectory()) {
			mp.addProp(createFolder(assets));
		}
		return mp;
	}

	private static FolderURIPropCnr createFolder(File dir) throws IOException {
		FolderURIPropCnr folder = new FolderURIPropCnr(Atom.get(dir.getName()));
		File[] files = dir.listFiles();
		if (files == null) {
			throw new IOException("Directory '"+dir.getPath()+"' cannot be read");
		}
		Arrays.sort(files);
		for (File file : files) {
			folder.addProp(file.isDirectory() ? createFolder(file) : new FileURIPropCnr(Atom.get(file.getName()), file.toURI().toURL()));
		}
		return folder;
	}
}
