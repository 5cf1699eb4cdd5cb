/*
 * Tests how JdkLibraryResolver finds the library folder for a JDK home, including when the JDK has
 * no jmods, and tests its main on a settings file. user.home is redirected into the temporary
 * folder around each test, so the cache appears under temp/home/.iizi/jdk-lib-cache.
 */
package com.galvedor.app.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JdkLibraryResolverTest {

	@TempDir
	Path temp;
	private String userHome;

	@BeforeEach
	void pointUserHomeAtTemp() {
		// setProperty returns the previous value, which is kept so the next method can restore it
		// for later tests.
		userHome = System.setProperty("user.home", temp.resolve("home").toString());
	}

	@AfterEach
	void restoreUserHome() {
		System.setProperty("user.home", userHome);
	}

	/** A JDK home with a release file and the lib folder of the running JDK, but no jmods. */
	private Path jdkHomeWithoutJmods(String release) throws IOException {
		Path home = Files.createDirectories(temp.resolve("jdk"));
		Files.writeString(home.resolve("release"), release);
		// Linking the running JDK's lib folder gives a home without jmods; the platform must
		// support symbolic links.
		Files.createSymbolicLink(home.resolve("lib"), Path.of(System.getProperty("java.home"), "lib"));
		return home;
	}

	@Test
	void settingsFileIsCopiedBesideItOnJava17() throws IOException {
		Path settings = Files.writeString(temp.resolve("app.pro"), "-libraryjars <java.home>/jmods/java.base.jmod\n");
		JdkLibraryResolver.main(new String[] { settings.toString() });
		// The copy is written beside the settings file under the name with "-jmods" appended.
		assertEquals(Files.readString(settings), Files.readString(temp.resolve("app.pro-jmods")));
	}

	@Test
	void homeWithJmodsIsUsedAsIs() throws IOException {
		Path jmods = Files.createDirectories(temp.resolve("jdk/jmods"));
		Files.writeString(jmods.resolve("java.base.jmod"), "");
		// The result is compared in canonical form, so the temporary path must be canonicalized
		// the same way.
		assertEquals(jmods.toFile().getCanonicalFile(), JdkLibraryResolver.resolveLibraryPath(temp.resolve("jdk").toFile(), null));
	}

	@Test
	void directoryThatIsNoJdkHomeIsRefused() throws IOException {
		IOException e = assertThrows(IOException.class, () -> JdkLibraryResolver.resolveLibraryPath(temp.toFile(), null));
		assertEquals("File '"+temp.toFile().getCanonicalPath()+"' is not a JDK home directory", e.getMessage());
	}

	@Test
	void cacheIsNamedFromTheReleaseFile() throws IOException {
		Path home = jdkHomeWithoutJmods("JAVA_RUNTIME_VERSION=\"21.0.2+13\"\nIMPLEMENTOR=\"My JDK\"\nJAVA_VERSION=\"21.0.2\"\nOS_ARCH=\"x86_64\"\n");
		// The cache name is built from IMPLEMENTOR ("My JDK" becomes "my-jdk"),
		// JAVA_RUNTIME_VERSION ("21.0.2+13") and OS_ARCH ("x86_64"). JAVA_VERSION does not appear
		// in the name.
		Path cache = Files.createDirectories(temp.resolve("home/.iizi/jdk-lib-cache/my-jdk-21.0.2+13-x86_64"));
		// An existing java.base.jar marks the cache as ready, so no conversion runs.
		Files.writeString(cache.resolve("java.base.jar"), "");
		assertEquals(cache.toFile(), JdkLibraryResolver.resolveLibraryPath(home.toFile(), null));
	}

	@Test
	void cancelingStopsTheConversionAndLeavesNoTemporaryDirectory() throws IOException {
		Path home = jdkHomeWithoutJmods("JAVA_VERSION=\"17\"\n");
		// The monitor reports a cancellation on the very first check.
		IAppBuildMonitor canceling = new IAppBuildMonitor() {
			@Override
			public void worked(int work) {
			}

			@Override
			public boolean isCanceled() {
				return true;
			}
		};
		assertEquals("Operation canceled", assertThrows(IOException.class, () -> JdkLibraryResolver.resolveLibraryPath(home.toFile(), canceling)).getMessage());
		// list() returning an array shows that the cache folder exists, and its length of 0 shows
		// that nothing was left in it.
		assertEquals(0, new File(temp.toFile(), "home/.iizi/jdk-lib-cache").list().length);
	}
}
