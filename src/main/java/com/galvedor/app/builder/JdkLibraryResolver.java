package com.galvedor.app.builder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Resolves the JDK library directory used by ProGuard. This is either the
 * jmods directory under java.home containing the java.base.jmod file, or,
 * when that file is missing, a directory of module JAR files converted from
 * the "jrt:/" virtual file system of the runtime image. The converted JDK
 * module libraries are cached in a directory under
 * $USER_HOME$/.iizi/jdk-lib-cache/, that is then supplied to ProGuard instead
 * of `java.home/jmods`.
 */
public class JdkLibraryResolver {

	private JdkLibraryResolver() {
		// prevents instantiation
	}

	/**
	 * Pre-processes the ProGuard settings file, injecting the location of a suitable
	 * JDK library.
	 * If the file does not need any changes, it is simply copied to the file name
	 * including the suffix '-jmods'.
	 * Prints a system message explaining what happened. 
	 * @param args Expects a single argument: the path to the ProGuard settings file.
	 */
	public static void main(String[] args) {
		try {
			if (args.length != 1) {
				throw new IOException("Usage: JdkLibraryResolver <proguard-settings-file>");
			}
			File settingsFile = new File(args[0]).getCanonicalFile();
			if (!settingsFile.isFile()) {
				throw new IOException("File '"+settingsFile.getPath()+"' does not exist");
			}
			File outputFile = new File(settingsFile.getParentFile(), settingsFile.getName()+"-jmods");
			File jdkHome = new File(System.getProperty("java.home")).getCanonicalFile();
			String content = Files.readString(settingsFile.toPath(), StandardCharsets.UTF_8);
			String used = null;
			// Rewriting happens only on Java 25 or later, when the running JDK has no
			// jmods/java.base.jmod and the settings actually use the placeholder. Otherwise the
			// content is copied unchanged.
			if (Runtime.version().feature() >= 25
					&& !new File(jdkHome, "jmods/java.base.jmod").isFile()
					&& content.contains("<java.home>/jmods")) {
				String libPath = resolveLibraryPath(jdkHome, null).getPath();
				// Paths containing a space are quoted so the settings file reads them as one path.
				used = libPath.indexOf(' ') < 0 ? libPath : "\""+libPath+"\"";
				content = content.replace("<java.home>/jmods", used);
			}
			// The output file, e.g. "app.pro-jmods" beside "app.pro", is always written and
			// replaces any existing one.
			Files.writeString(outputFile.toPath(), content, StandardCharsets.UTF_8);
			System.out.println(used == null
					? "No change required, copied '"+settingsFile.getName()+"' to '"+outputFile.getName()+"'"
					: "Replaced '<java.home>/jmods' with '"+used+"' in '"+outputFile.getName()+"'");
		} catch (Exception e) {
			// Any failure, including bad usage, prints only the message and exits with status 1.
			System.err.println("JdkLibraryResolver: "+e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Given the provided JDK home location, returns a JDK library directory which
	 * is compatible with ProGuard, i.e. contains a suitable java.base.jmod /
	 * java.base.jar file.
	 * @param javaHome The directory containing an unpackaged JDK, i.e. containing
	 * the files release and lib/modules.
	 * @param monitor An optional monitor for displaying and canceling the operation.
	 * @return The resolved library directory. This directory may be the 'jmods'
	 * directory directly under java.home, or a cached directory (in case the JDK
	 * files were converted).
	 * @throws IOException if the given directory is apparently not a JDK home, if
	 * the operation fails or it was canceled by the user via the monitor.
	 */
	public static File resolveLibraryPath(File javaHome, IAppBuildMonitor monitor) throws IOException {
		javaHome = javaHome.getCanonicalFile();
		File jmods = new File(javaHome, "jmods");
		// A JDK that ships java.base.jmod is used directly, with no conversion or cache.
		if (new File(jmods, "java.base.jmod").isFile()) {
			return jmods;
		}
		// Both files are required: release supplies the cache key and lib/modules holds the
		// runtime image that is converted.
		if (!new File(javaHome, "release").isFile() || !new File(javaHome, "lib/modules").isFile()) {
			throw new IOException("File '"+javaHome.getPath()+"' is not a JDK home directory");
		}
		File cacheDir = new File(new File(System.getProperty("user.home"), ".iizi/jdk-lib-cache"), cacheDirName(javaHome));
		if (isCachedLibrary(cacheDir)) {
			return cacheDir;
		}
		// Conversion goes to a unique sibling directory named with the process id and nanoTime.
		// Concurrent builds therefore never write into the same tree, and a half-written cache is
		// never visible.
		File tmpDir = new File(cacheDir.getPath()+".tmp-"+ProcessHandle.current().pid()+"-"+System.nanoTime());
		try {
			convertModules(javaHome, tmpDir, monitor);
			try {
				// The atomic rename publishes the finished tree in one step. A failed move is
				// accepted only if another process has meanwhile completed the cache.
				Files.move(tmpDir.toPath(), cacheDir.toPath(), StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException e) {
				if (!isCachedLibrary(cacheDir)) { // cache entry created in the meanwhile by a concurrent build
					throw e;
				}
			}
		} finally {
			// After a successful move the temporary path no longer exists and this does nothing.
			// After a failure it removes partial output.
			deleteRecursively(tmpDir);
		}
		return cacheDir;
	}

	/** True if the cache directory contains a usable set of converted JDK modules. */
	private static boolean isCachedLibrary(File cacheDir) {
		// java.base.jar is taken as proof of a complete entry because entries appear only through
		// the atomic move.
		return new File(cacheDir, "java.base.jar").isFile();
	}

	/**
	 * Derives a cache directory name from the JDK home, combining the implementor,
	 * the Java version and the architecture so that each distinct JDK gets its own
	 * cache entry.
	 */
	private static String cacheDirName(File javaHome) throws IOException {
		String implementor = null;
		String version = null;
		String arch = null;
		// Lines without '=' or with an empty key are skipped, and surrounding double quotes are
		// stripped from values.
		for (String line : Files.readAllLines(new File(javaHome, "release").toPath(), StandardCharsets.UTF_8)) {
			int i = line.indexOf('=');
			if (i <= 0) {
				continue;
			}
			String key = line.substring(0, i).trim();
			String value = line.substring(i + 1).trim();
			if (value.length() >= 2 && value.charAt(0) == '"' && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			switch (key) {
				case "IMPLEMENTOR":
					implementor = value;
					break;
				case "JAVA_VERSION":
					// JAVA_RUNTIME_VERSION always wins over JAVA_VERSION, whichever line comes
					// first.
					if (version == null) {
						version = value;
					}
					break;
				case "JAVA_RUNTIME_VERSION":
					version = value;
					break;
				case "OS_ARCH":
					arch = value;
			}
		}
		if (version == null) {
			throw new IOException("No Java version found in '"+javaHome.getPath()+"/release'");
		}
		// A missing implementor or architecture becomes "unknown". Example: IMPLEMENTOR="My JDK",
		// JAVA_RUNTIME_VERSION="21.0.2+13", OS_ARCH="x86_64" gives "my-jdk-21.0.2+13-x86_64".
		String name = (implementor == null ? "unknown" : implementor)+"-"+version+"-"+(arch == null ? "unknown" : arch);
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = Character.toLowerCase(name.charAt(i));
			// Letters are lowercased, and anything outside a-z, 0-9, '.', '+', '_' and '-' becomes
			// '-', so the name stays usable as a directory name.
			sb.append(((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '+' || c == '_' || c == '-') ? c : '-');
		}
		return sb.toString();
	}

	/**
	 * Converts all modules found in the runtime image to JAR files in the target
	 * directory, containing the plain '.class' files of the module (directory
	 * structure preserved, 'module-info.class' excluded). The resulting files are
	 * the "java.base.jar" style artifacts used by ProGuard when no jmods are
	 * available.
	 */
	private static void convertModules(File javaHome, File targetDir, IAppBuildMonitor monitor) throws IOException {
		Files.createDirectories(targetDir.toPath());
		Map<String, String> env = Collections.singletonMap("java.home", javaHome.getPath());
		// The java.home entry makes the jrt file system read the given JDK's image rather than the
		// running one's.
		try (FileSystem jrt = FileSystems.newFileSystem(URI.create("jrt:/"), env)) {
			List<Path> moduleDirs = new ArrayList<>();
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(jrt.getPath("/modules"))) {
				for (Path dir : stream) {
					moduleDirs.add(dir);
				}
			}
			// Modules and their class files are sorted so the Jar files and their entry order are
			// the same on every run.
			Collections.sort(moduleDirs);
			for (Path moduleDir : moduleDirs) {
				// Cancellation is checked once per module, and the monitor advances one unit per
				// converted module.
				if (monitor != null && monitor.isCanceled()) {
					throw new IOException("Operation canceled");
				}
				List<Path> classFiles = new ArrayList<>();
				collectClassFiles(moduleDir, classFiles);
				Collections.sort(classFiles);
				File jarFile = new File(targetDir, moduleDir.getFileName().toString()+".jar");
				try (JarOutputStream jar = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(jarFile)))) {
					for (Path classFile : classFiles) {
						// Entry names are relative to the module directory, so
						// "/modules/java.base/java/lang/Object.class" becomes
						// "java/lang/Object.class".
						jar.putNextEntry(new JarEntry(moduleDir.relativize(classFile).toString()));
						Files.copy(classFile, jar);
						jar.closeEntry();
					}
				}
				if (monitor != null) {
					monitor.worked(1);
				}
			}
		}
	}

	/**
	 * Recursively collects '.class' files below dir except module-info.class. Other resources are
	 * left out.
	 */
	private static void collectClassFiles(Path dir, List<Path> classFiles) throws IOException {
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
			for (Path p : stream) {
				if (Files.isDirectory(p)) {
					collectClassFiles(p, classFiles);
				} else {
					String name = p.getFileName().toString();
					if (name.endsWith(".class") && !name.equals("module-info.class")) {
						classFiles.add(p);
					}
				}
			}
		}
	}

	/**
	 * Deletes a file or tree bottom-up. Failures are ignored, and a missing path is a no-op.
	 */
	private static void deleteRecursively(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		f.delete();
	}

}
