package com.galvedor.app.builder;

import java.io.IOException;
import java.util.List;

public interface IIDirectory extends IIResource
{
	/**
	 * Lists direct children only. FolderOperation passes its jar read context as the argument.
	 */
	public List<IIResource> listDirectory(Object readContext) throws IOException;
}
