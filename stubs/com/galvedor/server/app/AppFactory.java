// Stand-in for the platform's application factory: opens a distribution Jar, loads the application
// XML that its manifest names and prepares it (plugins and references).
package com.galvedor.server.app;

import com.galvedor.ILog;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;
import com.galvedor.prop.PropException;
import com.galvedor.server.IAppLoader;
import com.galvedor.server.app.prop.AppPropCnr;
import com.galvedor.util.XJarFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;

public class AppFactory {

	private final IAppLoader loader;
	private final XJarFile jar;
	private final Attributes attributes;
	private final AppPropCnr appRoot;

	public AppFactory(String name, Set<String> options, Object parent, IAppLoader loader, File jarFile, Object monitor) throws IOException {
		this.loader = loader;
		jar = new XJarFile(jarFile);
		try {
			attributes = jar.getManifest().getMainAttributes();
			String xml = attributes.getValue("iiziApp-File");
			JarEntry entry = xml == null ? null : jar.getJarEntry(xml);
			if (entry == null) {
				throw new FileNotFoundException("Application XML '"+xml+"' is not found in '"+jarFile.getPath()+"'");
			}
			PropCnr root;
			try (InputStream in = jar.getInputStream(entry)) {
				root = loader.loadFile(xml, in);
			}
			if (!(root instanceof AppPropCnr app)) {
				throw new PropException(root, "Application XML '"+xml+"' holds no application");
			}
			appRoot = app;
		} catch (IOException | PropException e) {
			jar.close();
			throw e instanceof IOException io ? io : new IOException(e.getMessage(), e);
		}
	}

	public AppPropCnr getAppRoot() {
		return appRoot;
	}

	/** Returns the number of errors, each logged: plugins that can't be loaded and unresolved references. */
	public int prepare(Object monitor, Set<String> loadedPlugins) {
		int errors = 0;
		for (String plugin : attributes.getValue("IIZI-Plugins").split(",")) {
			if (plugin.isEmpty() || !loadedPlugins.add(plugin)) {
				continue;
			}
			try {
				loader.loadPlugins(plugin);
			} catch (IOException e) {
				ILog.log(1, getClass().getName(), "Plugin '"+plugin+"' cannot be loaded: "+e.getMessage());
				++errors;
			}
		}
		appRoot.resolveReferences(false);
		ArrayList<PropErrorItemOrigin> items = new ArrayList<>();
		appRoot.getErroredPropItems(items, true);
		for (PropErrorItemOrigin item : items) {
			if (item.errorItem.getSeverity() == 1) {
				ILog.log(1, getClass().getName(), item.property.getReferencePropName()+": "+item.errorItem.getMessage());
				++errors;
			}
		}
		return errors;
	}

	public void dispose() throws IOException {
		jar.close();
	}
}
