package com.galvedor.app.builder;

/**
 * Pairs a file with the slash-separated path built for it by FolderOperation.
 */
class FileOperation implements IOperation
{
	final IIFile file;
	final String path;

	FileOperation(IIFile file, String path)
	{
		this.file = file;
		this.path = path;
	}
}
