/*
 * Backs IIFile with a canonical java.io.File: path, size and modification time come straight from
 * that file, and each openInputStream call opens a fresh FileInputStream. Equality by canonical
 * path and hashing by name follow JavaDirectory, and the read context is ignored.
 */
package com.galvedor.app.builder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JavaFile implements IIFile
{
	private File canonicalFile;

	public JavaFile(File sourceFile) throws IOException
	{
		this.canonicalFile = sourceFile.getCanonicalFile();
		// The check uses the path as given, and a nonexistent path passes because isDirectory
		// returns false for it.
		if (sourceFile.isDirectory())
			throw new IOException("File '" + sourceFile.getPath() + "' is a directory");
	}
	
	@Override
	public String getFullPath() throws IOException
	{
		return canonicalFile.getPath();
	}

	@Override
	public File getFile(Object readContext)
	{
		return canonicalFile;
	}

	@Override
	public InputStream openInputStream(Object readContext) throws IOException
	{
		// The caller owns the returned stream and must close it.
		return new FileInputStream(canonicalFile);
	}

	@Override
	public boolean isDirectory()
	{
		return false;
	}

	@Override
	public String getName()
	{
		return canonicalFile.getName();
	}

	@Override
	public boolean equals(Object obj)
	{
		try
		{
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
		return getName().hashCode();
	}

	@Override
	public String toString()
	{
		return getName();
	}

	@Override
	public long getFileSize()
	{
		// File.length and lastModified both return 0 for a missing file, so a vanished file reads
		// as empty instead of failing.
		return canonicalFile.length();
	}

	@Override
	public long getLastModified()
	{
		return canonicalFile.lastModified();
	}
}
