/*
 * Marker type with no members, implemented by FileOperation and FolderOperation so both can be
 * passed to addOperation.
 */
package com.galvedor.app.builder;

public interface IOperation
{
}
