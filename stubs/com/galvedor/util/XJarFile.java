// Stand-in for the platform's Jar file: records each opened Jar in the loaded-files list.
package com.galvedor.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

public class XJarFile extends JarFile {

	private static final List<XJarFile> loadedFiles = Collections.synchronizedList(new ArrayList<>());

	public XJarFile(File file) throws IOException {
		super(file);
		loadedFiles.add(this);
	}

	public static void clearLoadedFilesList() {
		loadedFiles.clear();
	}
}
