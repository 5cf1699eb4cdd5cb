// Stand-in for the platform's application server shell: records the web server root. No server runs.
package com.galvedor.server;

public class ServerShell {

	private static volatile String webServerRoot;

	/** Null stands for the default root. */
	public static void updateWebServerRoot(String root) {
		webServerRoot = root;
	}
}
