/*
 * Builds a distribution Jar for each project directory named on the command line. main accepts an
 * optional leading -silent flag and checks that unlimited-strength cryptography is available. It
 * then runs initialize once, so the property factory, property manager and plugin loader are
 * shared by every project. Each directory goes through build, which turns exceptions from
 * buildProject into a numeric code, and main counts the failures. buildProject loads, verifies and
 * resolves the project on an ApplicationDistributor and writes a temporary Jar. It then
 * test-prepares that Jar through an AppFactory before copying it to the destination.
 */
package com.galvedor.app.builder;

import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.app.BuildException;
import com.galvedor.app.CancelException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.PluginLoader;
import com.galvedor.server.app.AppFactory;
import com.galvedor.text.DefaultInfoHolder;
import com.galvedor.text.ValidationKStringInfoProviderHolder;
import com.galvedor.util.XJarFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class ApplicationDistributorCommandLine {
	
	/**
	 * Set by initialize, which main calls before the first build; all three fields are reused for
	 * every project in one run.
	 */
	private static PropFactory propFactory;
	private static PropMgr propMgr;
	private static PluginLoader pluginLoader;
	/**
	 * Cleared by -silent; it hides the banner and progress lines, but the "Building project" line
	 * and failure messages are still printed.
	 */
	private static boolean verbose = true;
	
	
	public static void main(String[] args) {
		long start = System.nanoTime();
		int nextArg = 0;
		if (args.length == 0) {
			printUsageAndExit();
		}
		// Only the first argument is checked for the flag; "-silent" with no directory after it
		// leaves nextArg equal to args.length, so usage is printed.
		if (args[0].toLowerCase().equals("-silent")) {
			verbose = false;
			if (++nextArg == args.length) {
				printUsageAndExit();
			}
		}
		if (verbose) {
			printBanner();
		}
		if (!SystemConfig.HAS_UNLIMITED_CRYPTO) {
			System.err.println("Java Unlimited Cryptography is missing or cannot be configured!\n"
					+"ApplicationDistributor does not function if the Java Unlimited JCE Policy is not installed\n"
					+"in JRE/JDK lib/security directory.\n\n"
					+"Please download it from the Oracle Java site\nand install it before continuing.\n\n"
					+"iiziServer cannot start.\n");
			System.exit(9);
		}
		initialize();
		int err = 0;
		while (nextArg < args.length) {
			if (verbose) System.out.println("\nProcessing '"+args[nextArg]+"':\n");
			File projectDir = new File(args[nextArg++]);
			// If canonicalization fails, the path is kept as given and tested as is.
			try { projectDir = projectDir.getCanonicalFile(); } catch (IOException e) {}
			if (!projectDir.isDirectory()) {
				System.out.println(" - Directory does not exist: "+projectDir.getPath());
				++err;
			} else if (build(projectDir) != 0) {
				++err;
			}
		}
		if (verbose) System.out.println("\nDone, elapsed time "+Utilities.formatDurationNanos(System.nanoTime() - start)+".\n");
		// The exit status is the number of directories that failed, e.g. 2 failures out of 3 gives
		// 2; with no failures main returns normally.
		if (err != 0) System.exit(err);
	}
	
	private static void printBanner() {
		// The underline is 40 '=' plus one per character of the version string, which must have at
		// most 32 characters for substring to succeed.
		System.out.println("\niiziApp Distribution builder (version "+SystemConfig.VERSION_BUILD+"):\n"
				+"========================================"
				+"================================".substring(0, SystemConfig.VERSION_BUILD.length())+"\n\n"
				+"(C) Copyright Sample Corp, 2026.\nAll rights reserved.");
	}
	
	private static void printUsageAndExit() {
		printBanner();
		System.out.println("\nSyntax: java -ea -server -Xmx256m -classpath ... com.galvedor.app.builder.ApplicationDistributorCommandLine [-silent] project-dir-1 ... project-dir-N\n\n"
				+"Note 1: Java sources are NOT compiled, all the class files must be compiled before invoking the iiziApp Distribution builder.\n"
				+"Note 2: Any plugins such as Database, Terminal or Web Services must include the appropriate Jar files in the classpath.\n");
		System.exit(99);
	}
	
	private static void initialize() {
		// Designer run mode is set, with a no-op callback, before the property framework is
		// created.
		RunMode.setRunMode(RunMode.DESIGNER, (v) -> {});
		ILog.setLogLevel(3);
		ClassLoader parent = ApplicationDistributorCommandLine.class.getClassLoader();
		propFactory = new PropFactory(1, parent);
		try {
			propFactory.loadPropDefinitions();
		} catch (IOException e) {
			System.out.println("\nFailed loading the property framework\n");
			e.printStackTrace(System.out);
			System.exit(100);
		}
		// Created only after the definitions load; a load failure has already exited with code
		// 100.
		propMgr = propFactory.createPropertyManager(1, null);
		pluginLoader = new PluginLoader(propFactory, parent);
	}
	
	/**
	 * Returns 0 on success, 9 on cancel (with no message), 1 for build or property errors, 2 for
	 * I/O or invalid-path errors and 3 for anything else.
	 */
	private static int build(File projectDir) {
		try {
			long start = System.nanoTime();
			System.out.println("Building project "+projectDir.getPath());
			buildProject(projectDir);
			if (verbose) System.out.println("Done, in "+Utilities.formatDurationNanos(System.nanoTime() - start));
		} catch (CancelException e) {
			return 9;
		} catch (BuildException e) {
			System.out.println("\n* Build failure: "+e.getMessage());
			return 1;
		} catch (PropException e) {
			System.out.println("\n* Build failure: "+e.getMessage());
			e.printStackTrace(System.out);
			// The parent of the failing property, or the property itself when it has no parent, is
			// listed to show the surrounding context.
			GProp prop = e.getProperty();
			GProp parent = prop.getParent();
			if (parent != null) {
				prop = parent;
			}
			prop.list(System.out);
			return 1;
		} catch (IOException|InvalidPathException e) {
			System.out.println("\n* Build failure: "+e.getMessage());
			e.printStackTrace(System.out);
			// An I/O failure may wrap a property error, whose property is then listed the same
			// way, while the code stays 2.
			if (e.getCause() instanceof PropException) {
				GProp prop = ((PropException) e.getCause()).getProperty();
				GProp parent = prop.getParent();
				if (parent != null) {
					prop = parent;
				}
				prop.list(System.out);
			}
			return 2;
		} catch (Throwable e) {
			System.out.println("\n* Build failure:\n");
			e.printStackTrace(System.out);
			return 3;
		}
		return 0;
	}
	
	private static void buildProject(File projectDir) throws IOException, PropException, CancelException, InvalidPathException {
		// Records whether the outer finally still has to dispose the distributor; it is cleared
		// after the explicit dispose so that dispose is not called twice.
		boolean disposeDistributor = true;
		ApplicationDistributor buildFactory = new ApplicationDistributor(propFactory, propMgr, pluginLoader, verbose);
		try {
			if (verbose) System.out.println(" - Loading application distribution configuration for Module project '"+projectDir.getName()+"'");
			buildFactory.loadApplicationDefinition(projectDir);
			if (verbose) System.out.println(" - Verifying");
			String err = buildFactory.verifyModules();
			if (err != null) {
				// verifyModules reports a failure as a non-null message, which is raised as an
				// IOException so build returns 2.
				throw new IOException(err);
			}
			if (verbose) System.out.println(" - Resolving references");
			// A validation info provider bound to the distributor's appCnr is installed before
			// references are resolved.
			DefaultInfoHolder.setKStringInfoProviderHolder(new ValidationKStringInfoProviderHolder(buildFactory.appCnr, null));
			ArrayList<String> warnings = new ArrayList<>();
			ArrayList<String> errors = new ArrayList<>();
			buildFactory.resolveReferences(errors, warnings);
			int errCount = errors.size();
			// Any error aborts the build with one message listing errors first, then warnings. For
			// example, 2 errors and 1 warning give "Application contains 2 errors and 1 warning:"
			// followed by three lines.
			if (errCount > 0) {
				StringBuilder sb = new StringBuilder("Application contains ").append(errCount).append(errCount > 1 ? " errors" : " error");
				int warnCount = warnings.size();
				if (warnCount > 0) {
					sb.append(" and ").append(warnCount).append(warnCount > 1 ? " warnings" : " warning");
				}
				sb.append(':');
				for (String error : errors) {
					sb.append("\n - [ERROR]\t").append(error);
				}
				for (String warning : warnings) {
					sb.append("\n - [WARNING]\t").append(warning);
				}
				throw new BuildException(sb.toString());
			}
			// Warnings alone do not fail the build and are only shown in verbose mode.
			if (verbose) {
				int warnCount = warnings.size();
				if (warnCount > 0) {
					StringBuilder sb = new StringBuilder("Application contains ").append(warnCount).append(warnCount > 1 ? " warnings:" : " warning:");
					for (String warning : warnings) {
						sb.append("\n - [WARNING]\t").append(warning);
					}
					System.out.println(sb.append('\n').toString());
				}
			}
			if (verbose) System.out.println(" - Creating file operations");
			buildFactory.createResourceOperations(null);
			if (verbose) System.out.println(" - Creating temporary application Jar");
			File tempJar = buildFactory.createJar(null);
			// The distributor is disposed before the Jar is checked, yet it is still passed to
			// AppFactory below.
			buildFactory.dispose();
			disposeDistributor = false;
			AppFactory appFactory = null;
			try {
				if (verbose) System.out.println(" - Verifying application Jar file");
				// The loaded-files list is cleared both before and after preparation, so the test
				// load starts and ends with an empty list.
				XJarFile.clearLoadedFilesList();
				appFactory = new AppFactory("TEST", Collections.emptySet(), null, buildFactory, tempJar, null);
				EnvProps props = new EnvProps(Atom.ENV);
				appFactory.getAppRoot().initialize(appFactory, props);
				// prepare returns an error count; any nonzero count rejects the Jar, so the
				// destination is written only for a Jar that prepared without errors.
				int ierrcount = appFactory.prepare(null, new HashSet<>());
				XJarFile.clearLoadedFilesList();
				if (ierrcount > 0) {
					throw new BuildException("The application distribution failed with "+ierrcount+" error"+(ierrcount > 1 ? "s" : ""));
				}
				File destJar = buildFactory.getDestinationJar(projectDir);
				if (verbose) System.out.println(" - Copying temporary Jar to destination file '"+destJar.getPath()+"'");
				Files.copy(tempJar.toPath(), destJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				if (appFactory != null) {
					appFactory.dispose();
				}
				// The temporary Jar is deleted whether the check passed or failed; on success it
				// has already been copied.
				tempJar.delete();
			}
		} finally {
			if (disposeDistributor) {
				buildFactory.dispose();
			}
		}
	}

}
