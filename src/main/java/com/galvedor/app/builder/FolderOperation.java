package com.galvedor.app.builder;

import java.io.IOException;

/**
 * Directory at a slash-separated path. populate expands it recursively.
 */
class FolderOperation implements IOperation
{
	final IIDirectory directory;
	final String path;

	FolderOperation(String path)
	{
		// Created without a directory, this operation only records a path, so populate must
		// not be called on it.
		this(null, path);
	}

	FolderOperation(IIDirectory directory, String path)
	{
		this.directory = directory;
		this.path = path;
	}

	void populate(ApplicationDistributor distributor, Object jarReadContext) throws IOException
	{
		for(IIResource resource: directory.listDirectory(jarReadContext))
		{
			// For example, "web" plus child "img" gives "web/img".
			String resourcePath = path + "/" + resource.getName();
			if (resource.isDirectory())
			{
				FolderOperation op = new FolderOperation((IIDirectory)resource, resourcePath);
				// A directory is added before its children, giving depth-first pre-order.
				distributor.addOperation(op);
				op.populate(distributor, jarReadContext);
				
			}
			else
				distributor.addOperation(new FileOperation((IIFile)resource, resourcePath));
		}
	}
}
