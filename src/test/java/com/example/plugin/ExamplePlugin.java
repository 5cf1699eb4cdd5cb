package com.example.plugin;

import com.galvedor.IPluginDescriptor;

/**
 * A plugin as a user's plugin Jar provides one, registered in META-INF/services.
 */
public class ExamplePlugin implements IPluginDescriptor<Object> {
}
