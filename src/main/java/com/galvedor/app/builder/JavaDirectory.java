/*
 * Backs IIDirectory with a java.io.File directory held in canonical form, so full paths compare
 * equal however the directory was first named. Listing wraps each child as a JavaDirectory or
 * JavaFile, so recursive expansion stays on the local file system; the read context argument is
 * ignored throughout.
 */
package com.galvedor.app.builder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JavaDirectory implements IIDirectory
{
	private File directory;

	public JavaDirectory(File directory) throws IOException
	{
		// The directory check runs on the resolved path; a path that does not exist also fails it.
		this.directory = directory.getCanonicalFile();
		if (!this.directory.isDirectory())
			throw new IOException("File '" + this.directory.getPath() + "' is not a directory");
	}

	@Override
	public String getFullPath()
	{
		return directory.getPath();
	}

	@Override
	public File getFile(Object readContext)
	{
		return directory;
	}

	@Override
	public List<IIResource> listDirectory(Object readContext) throws IOException
	{
		ArrayList<IIResource> list = new ArrayList<IIResource>();
		File[] files = directory.listFiles();
		// listFiles returns null when the path no longer denotes a directory or an I/O error
		// occurs.
		if (files == null)
			throw new FileNotFoundException("Directory '" + getFullPath() + "' does not exist");
		for(File file: files)
		{
			if (file.isDirectory())
				list.add(new JavaDirectory(file));
			else
				list.add(new JavaFile(file));
		}
		return list;
	}
	
	@Override
	public boolean isDirectory()
	{
		return true;
	}

	@Override
	public String getName()
	{
		return directory.getName();
	}

	@Override
	public boolean equals(Object obj)
	{
		try
		{
			// Any exception thrown by getFullPath counts as not equal.
			if (!(obj instanceof IIResource) || !((IIResource)obj).getFullPath().equals(getFullPath()))
				return false;
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		// Hashing by name lets equal paths share a hash; same-named entries in different folders
		// collide but still compare unequal.
		return getName().hashCode();
	}
	
	@Override
	public String toString()
	{
		return getName();
	}
}
