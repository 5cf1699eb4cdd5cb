/*
 * A readable file resource that exposes its content stream, size and modification time, with reads
 * going through a caller-supplied context.
 */
package com.galvedor.app.builder;

import java.io.IOException;
import java.io.InputStream;

public interface IIFile extends IIResource
{
	public InputStream openInputStream(Object readContext) throws IOException;
	public long getFileSize();
	public long getLastModified();
}
