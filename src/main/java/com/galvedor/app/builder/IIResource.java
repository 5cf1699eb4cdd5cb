/*
 * Common view of files and directories: a name, a full path, a backing File and a directory flag.
 */
package com.galvedor.app.builder;

import java.io.File;
import java.io.IOException;

public interface IIResource
{
	public String getName();

	public String getFullPath() throws IOException;

	public File getFile(Object readContext) throws IOException;
	
	public  boolean isDirectory();

	/**
	 * This overloads rather than overrides Object.equals, so it runs only when the argument's
	 * static type is IIResource, and it compares names alone.
	 */
	public default boolean equals(IIResource obj)
	{
		if (obj == null || !obj.getName().equals(getName()))
			return false;
		return true;
	}
}
