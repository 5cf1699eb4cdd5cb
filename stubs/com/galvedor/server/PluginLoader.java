// Stand-in for the platform's plugin loader: finds the IPluginDescriptor implementations registered
// with java.util.ServiceLoader whose package is the given name or below it.
package com.galvedor.server;

import com.galvedor.IPluginDescriptor;
import com.galvedor.prop.PropFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class PluginLoader {

	private final ClassLoader classLoader;

	public PluginLoader(PropFactory propFactory, ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public List<IPluginDescriptor<?>> loadPlugins(String name) throws IOException {
		ArrayList<IPluginDescriptor<?>> plugins = new ArrayList<>();
		for (IPluginDescriptor<?> plugin : ServiceLoader.load(IPluginDescriptor.class, classLoader)) {
			String pkg = plugin.getClass().getPackageName();
			if (pkg.equals(name) || pkg.startsWith(name+".")) {
				plugins.add(plugin);
			}
		}
		if (plugins.isEmpty()) {
			throw new IOException("No plugin is found in package '"+name+"'");
		}
		return plugins;
	}
}
