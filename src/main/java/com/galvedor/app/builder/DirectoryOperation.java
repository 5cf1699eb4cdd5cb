package com.galvedor.app.builder;

import java.io.IOException;

/**
 * Directory at a slash-separated path. addOperations expands it recursively.
 */
class DirectoryOperation implements IOperation
{
	final IIDirectory directory;
	final String path;

	DirectoryOperation(String path)
	{
		// Created without a directory, this operation only records a path, so addOperations must
		// not be called on it.
		this(null, path);
	}

	DirectoryOperation(IIDirectory directory, String path)
	{
		this.directory = directory;
		this.path = path;
	}

	void addOperations(ApplicationDistributor distributor, Object jarReadContext) throws IOException
	{
		for(IIResource resource: directory.listDirectory(jarReadContext))
		{
			// For example, "web" plus child "img" gives "web/img".
			String resourcePath = path + "/" + resource.getName();
			if (resource.isDirectory())
			{
				DirectoryOperation op = new DirectoryOperation((IIDirectory)resource, resourcePath);
				// A directory is added before its children, giving depth-first pre-order.
				distributor.addOperation(op);
				op.addOperations(distributor, jarReadContext);
				
			}
			else
				distributor.addOperation(new FileOperation((IIFile)resource, resourcePath));
		}
	}
}
