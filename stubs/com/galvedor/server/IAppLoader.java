// Stand-in for the platform's application loader: how ModuleProject and AppFactory load property
// files and plugins.
package com.galvedor.server;

import com.galvedor.IPluginDescriptor;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface IAppLoader {

	public PropCnr loadFile(String path, InputStream in) throws IOException, PropException;

	public PropCnr loadFile(File file) throws IOException, PropException;

	public List<IPluginDescriptor<?>> loadPlugins(String name) throws IOException;
}
