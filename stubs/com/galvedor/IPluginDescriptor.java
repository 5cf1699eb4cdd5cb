// Stand-in for the platform's plugin descriptor type: a plugin's Jar registers its implementation
// with java.util.ServiceLoader under this name.
package com.galvedor;

public interface IPluginDescriptor<T> {
}
