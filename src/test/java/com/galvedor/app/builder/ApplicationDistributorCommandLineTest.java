/*
 * Builds small Main and Lib projects in a temporary folder and runs
 * ApplicationDistributorCommandLine on them in a separate JVM. Each test then checks the exit
 * code, the console output and the Jar that was or was not written. Successful builds are checked
 * for manifest attributes, entry order and the rewritten iiziApp.xml. Failing builds are checked
 * for their reported errors and for the absence of a Jar. The licence test alone runs in this JVM.
 */
package com.galvedor.app.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.PropFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationDistributorCommandLineTest {

	@TempDir
	Path work;

	/** Writes work/Main (with the given settings attributes, classpath and content) and work/Lib. */
	private Path writeProject(String distribution, String classpath, String content) throws IOException {
		// The destinationJar "../hello.jar" is relative to Main, so the Jar lands at
		// work/hello.jar. The distribution argument is spliced in as extra attributes of the
		// element.
		write("Main/.iiziApp", "<distribution appName=\"Hello\" description=\"Demo\" destinationJar=\"../hello.jar\" otherModules=\"Lib\" "+distribution+"/>");
		// The plugins value matches the package of ExamplePlugin, whose service registration the
		// child JVM finds on the shared class path. The classpath argument is appended after the
		// bin and Lib entries.
		write("Main/.module", "<module><settings plugins=\"com.example.plugin\">"
				+"<classpath type=\"PROJECT_DIRECTORY\" path=\"bin\"/><classpath type=\"PROJECT\" path=\"Lib\"/>"+classpath+"</settings>"
				+"<texts><text name=\"title\" value=\"Hello\"/></texts>"+content+"</module>");
		write("Main/assets/img/index.html", "<h1>Hello</h1>");
		write("Main/bin/a.properties", "a=1");
		// Lib's panel "shared" is the target that "${Lib/shared}" must resolve to.
		write("Lib/.module", "<module><settings/><panel name=\"shared\"/></module>");
		write("Lib/assets/lib.css", "body {}");
		return work.resolve("Main");
	}

	private void write(String path, String text) throws IOException {
		Path file = work.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	/** Runs the command in a process of its own, as a failing project ends it with System.exit; checks the exit code and returns the output. */
	private static String run(int exitCode, Path... projectDirs) throws Exception {
		// The child runs the current JDK's java with this test's class path, so it sees the same
		// project classes and stubs.
		ArrayList<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), ApplicationDistributorCommandLine.class.getName()));
		Arrays.stream(projectDirs).forEach(dir -> command.add(dir.toString()));
		// Merging stderr into stdout captures the log lines and error reports together.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(exitCode, process.waitFor(), output);
		return output;
	}

	private static List<String> entries(JarFile jar) {
		ArrayList<String> names = new ArrayList<>();
		Collections.list(jar.entries()).forEach(e -> names.add(e.getName()));
		return names;
	}

	@Test
	void buildsTheDistributionJar() throws Exception {
		// The unknown text "#{unknown}" gives only a warning (severity 2), while "${Lib/shared}"
		// resolves, so the build still exits with 0.
		String output = run(0, writeProject("", "", "<panel name=\"start\" title=\"#{unknown}\" next=\"${Lib/shared}\"/>"));
		assertTrue(output.contains("Application contains 1 warning:\n - [WARNING]\tMain/start"), output);
		try (JarFile jar = new JarFile(work.resolve("hello.jar").toFile())) {
			Attributes manifest = jar.getManifest().getMainAttributes();
			assertEquals("Hello", manifest.getValue("iiziApp-Name"));
			assertEquals("Demo", manifest.getValue("iiziApp-Description"));
			assertEquals("com.example.plugin", manifest.getValue("IIZI-Plugins"));
			List<String> entries = entries(jar);
			// The sublist starts at iiziApp.xml to skip the earlier manifest entries. Main comes
			// before Lib, and each directory comes before its children. Lib has no classpath
			// entries, so its classpath folder is empty.
			assertEquals(List.of("iiziApp.xml", "Main/", "Main/assets/", "Main/assets/img/", "Main/assets/img/index.html",
					"Main/classpath/", "Main/classpath/bin/", "Main/classpath/bin/a.properties", "Lib/", "Lib/assets/", "Lib/assets/lib.css",
					"Lib/classpath/"), entries.subList(entries.indexOf("iiziApp.xml"), entries.size()));
			String xml = new String(jar.getInputStream(jar.getEntry("iiziApp.xml")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(xml.contains("<file name=\"index.html\"/>") && xml.contains("path=\"bin\" type=\"PROJECT_DIRECTORY\""), xml);
		}
	}

	@Test
	void sourcesAndExternalsLandWhereTheRewrittenClasspathPoints() throws Exception {
		// Both external Jars are named util.jar but differ in size (1 and 2 bytes). This lets the
		// test tell the one kept as util.jar from the one renamed extlib_util.jar.
		write("ext1/util.jar", "1");
		write("ext2/util.jar", "22");
		write("classes/x.txt", "x");
		write("Main/src/A.java", "class A {}");
		String classpath = "<classpath type=\"SOURCE_DIRECTORY\" path=\"src\"/>"
				+"<classpath type=\"EXTERNAL_LIBRARY\" path=\""+work.resolve("ext1/util.jar")+"\"/>"
				+"<classpath type=\"EXTERNAL_LIBRARY\" path=\""+work.resolve("ext2/util.jar")+"\"/>"
				+"<classpath type=\"EXTERNAL_DIRECTORY\" path=\""+work.resolve("classes")+"\"/>";
		run(0, writeProject("includeAppSource=\"true\" includeExternals=\"true\"", classpath, ""));
		try (JarFile jar = new JarFile(work.resolve("hello.jar").toFile())) {
			// Sources go under Main/classpath/src, external Jars under $ext, and the external
			// directory is copied as $ext/classes.
			assertTrue(entries(jar).containsAll(List.of("Main/classpath/src/A.java", "$ext/util.jar", "$ext/extlib_util.jar", "$ext/classes/x.txt")), entries(jar).toString());
			assertEquals(2, jar.getEntry("$ext/extlib_util.jar").getSize());
			String xml = new String(jar.getInputStream(jar.getEntry("iiziApp.xml")).readAllBytes(), StandardCharsets.UTF_8);
			// The renamed Jar is listed as a PROJECT_LIBRARY in the rewritten classpath, and the
			// source directory entry is dropped.
			assertTrue(xml.contains("path=\"$ext/extlib_util.jar\" type=\"PROJECT_LIBRARY\"") && !xml.contains("SOURCE_DIRECTORY"), xml);
		}
	}

	@Test
	void projectsWithErrorsFailWithoutDestinationJar() throws Exception {
		Path badReference = writeProject("", "", "<panel name=\"start\" next=\"${Lib/missing}\"/>");
		// Moving work into a subfolder lets the second project be written beside the first without
		// overwriting it.
		work = Files.createDirectories(work.resolve("second"));
		Path unresolvedProject = writeProject("", "", "");
		// Overwriting .iiziApp removes otherModules, so Main's PROJECT entry to Lib has nothing to
		// resolve to.
		write("Main/.iiziApp", "<distribution destinationJar=\"../hello.jar\"/>");
		// Both projects are reported in one run, and the failure gives exit code 2.
		String output = run(2, badReference, unresolvedProject);
		assertTrue(output.contains("Application contains 1 error:\n - [ERROR]\tMain/start\tReference '${Lib/missing}'"), output);
		assertTrue(output.contains("Classpath dependency in project 'Main' to project 'Lib' is not resolved"), output);
		assertFalse(Files.exists(badReference.resolveSibling("hello.jar")) || Files.exists(work.resolve("hello.jar")));
	}

	@Test
	void licenseSystemRefuses() throws IOException {
		// The LicenseSystem on this class path never yields an implementation, so initialization
		// must answer that the builder cannot start.
		PropFactory factory = new PropFactory(1, getClass().getClassLoader());
		ApplicationDistributor distributor = new ApplicationDistributor(factory, factory.createPropertyManager(1, null), null, false);
		String message = distributor.initializeLicenseSystem();
		assertTrue(message.contains("cannot start"), message);
	}
}
