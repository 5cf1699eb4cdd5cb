/*
 * Builds a distribution JAR from one or more module projects. loadApplicationDefinition reads the
 * distribution settings and loads the main module and its listed sibling modules into one shared
 * application property tree (appCnr). createResourceOperations then walks each module's assets and
 * classpath to build an ordered list of folder and file operations. createJar writes the rendered
 * application XML first and then replays those operations as JAR entries. dist, modules and
 * operations are filled by earlier steps, so the calls must come in that order, with
 * resolveReferences and verifyModules used between loading and packaging.
 */
package com.galvedor.app.builder;

import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;
import com.galvedor.SystemConfig;
import com.galvedor.XMLUtilities;
import com.galvedor.app.CancelException;
import com.galvedor.license.IAppBuilderLicenseSystem;
import com.galvedor.license.ILicenseCallback;
import com.galvedor.license.LicenseSystem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClasspathEntry;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.FolderURIPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.IAppLoader;
import com.galvedor.server.PluginLoader;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.prop.AppPropCnr;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.app.prop.ServerAppDistributionProps;
import com.galvedor.server.devel.ModuleProject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;

import javax.xml.transform.TransformerException;

/**
 * Passes itself as the IAppLoader to LicenseSystem.prepare and ModuleProject.loadModuleProject.
 * The checkCanceled and worked hooks do nothing here, and subclasses can override them to add
 * cancellation and progress reporting.
 */
public class ApplicationDistributor implements IAppLoader, Serializable {
  private static final long serialVersionUID = 6401495405578254211L;
  /**
   * Written to the manifest's Created-By attribute by createJar.
   */
  public static final String CREATED_BY = SystemConfig.VERSION + "." + SystemConfig.BUILD + " (com.zaltenex)";
  private final boolean verbose;

  /**
   * Null until loadApplicationDefinition runs. getDestinationJar, addClasspathOperations and
   * createJar all dereference it.
   */
  protected ServerAppDistributionProps dist;
  /**
   * Insertion order is the JAR entry order in createJar, so a folder operation is queued before
   * the entries inside it.
   */
  private final ArrayList<IOperation> operations = new ArrayList<IOperation>();
  /**
   * Root of the whole application property tree. dispose sets it to null, so no method that uses
   * it may be called after dispose.
   */
  protected AppPropCnr appCnr = new AppPropCnr(Atom.APPS);
  /**
   * Snapshot of appCnr's module projects, taken at the end of loadApplicationDefinition. It is
   * null before then, which verifyModules, createResourceOperations and pluginsList all require to
   * have happened.
   */
  protected ModuleProjectPropCnr[] modules;

  protected final PropFactory propFactory;
  private final PropMgr propertyManager;
  private final PluginLoader pluginLoader;
  /**
   * Volatile so the unsynchronized first check in initializeLicenseSystem sees an assignment made
   * by another thread under the lock.
   */
  private volatile IAppBuilderLicenseSystem licenseSystem;

  public ApplicationDistributor(PropFactory propFactory, PropMgr propertyManager, PluginLoader pluginLoader, boolean verbose) {
    this.propFactory = propFactory;
    this.propertyManager = propertyManager;
    this.pluginLoader = pluginLoader;
    this.verbose = verbose;

    // Initialize the application root with the environment and the property manager
    appCnr.initialize(null, new EnvProps(Atom.ENV)); // overwrite prop environment
    appCnr.initialize(propertyManager);
  }

  public String initializeLicenseSystem() {
    return initializeLicenseSystem(null);
  }

  /**
   * Initializes the licensing.
   * @param callback Callback to invoke when the app must shutdown due to a license violation, or null (if null a
   * 'System.exit(9)' will be called)
   * @return Null if the licensing system was successfully initialized, an error message otherwise
   */
  public String initializeLicenseSystem(ILicenseCallback callback) {
    // A null callback is replaced by a default that logs the shutdown reason and ends the JVM with
    // exit status 9.
    if (callback == null) {
      callback = reason -> {
        ILog.log(1, "<License System>", "The license system must shut down the iiziApp Distribution product, reason: " + reason);
        System.exit(9);
      };
    }
    String msg = null;
    // Double-checked locking: the outer check skips the lock once a license system exists, and the
    // inner check stops two racing threads from both preparing it.
    if (licenseSystem == null) {
      synchronized (this) {
        // Verify again in synchronized contetxt
        if (licenseSystem == null) {
          ServerShell.updateWebServerRoot(null);
          final LicenseSystem ls = LicenseSystem.getInstance();
          try {
            // Complete API setup and create ILicenseSystem
            ls.prepare(this);
            licenseSystem = (IAppBuilderLicenseSystem) ls.getInstanceImplementation(ls, IAppBuilderLicenseSystem.class);
            licenseSystem.assignCallback(callback);
          } catch (ClassNotFoundException e) {
            msg = "Failed loading license system, the IIZI Application Distributor product cannot start: the license implementation "
              + "\"" + e.getMessage() + "\" is not found";
          } catch (Throwable e) {
            msg = "Failed loading license system, the IIZI Application Distributor product cannot start: " + e;
          }
        }
      }
    }
    // Covers a lookup that returned null without throwing. After any failure licenseSystem stays
    // null, so a later call tries the whole setup again.
    if (licenseSystem == null && msg == null) {
        msg = "Failed loading license system, the IIZI Application Distributor product cannot start";
    }
    // Failures are both logged as severe and returned. A null return means a license system is in
    // place, including on repeat calls after success.
    if (msg != null) {
      ILog.SEVERE(getClass(), msg);
    }
    return msg;
  }

  public void dispose() {
    // Dispose all APIs we opened
    try {
      appCnr.removeAllProps();
    } catch (PropException e) {
      // Removing props from the root is not expected to fail, so the checked PropException is
      // rethrown as an unchecked InternalError.
      throw new InternalError("Shouldn't be", e);
    }
    appCnr.dispose();
    appCnr = null;
    final IAppBuilderLicenseSystem ls = licenseSystem;
    if (ls != null) {
      ls.dispose();
    }
  }

  public PropMgr getPropertyManager() {
    return this.propertyManager;
  }

  /**
   * The destination JAR is checked before any module loads, so a missing setting or a missing
   * parent directory fails fast with an IOException. The main module loads first, then each other
   * module in the order dist lists them.
   */
  public void loadApplicationDefinition(File projectRoot) throws IOException, PropException, CancelException {
    final long start = System.nanoTime();

    // Load application properties
    dist = loadFile(new JavaFile(new File(projectRoot, ".iiziApp")), ServerAppDistributionProps.class, null);

    File jar = getDestinationJar(projectRoot);
    if (jar == null) {
      throw new IOException("Destination Jar is undefined");
    }
    File parent = jar.getParentFile();
    if (parent == null || !parent.isDirectory()) {
      throw new IOException("Destination directory for Jar file name '" + jar.getPath() + "' does not exist");
    }

    // Load main Module
    if (verbose) {
      System.out.println(" - Loading Module project '" + projectRoot.getName() + "' from '" + projectRoot.getPath() + "'");
    }
    loadModule(new JavaDirectory(projectRoot));

    // Load the other Modules
    for (String modPath : dist.getOtherModules()) {
      modPath = modPath.trim();
      // Module paths are trimmed and resolved against the parent of projectRoot, so they name
      // sibling folders: root /work/main with entry " shared " gives /work/shared.
      File modRoot = new File(projectRoot.getParentFile(), modPath);
      if (verbose) {
        System.out.println(" - Loading other Module project '" + modPath + "' from '" + modRoot.getPath() + "'");
      }
      if (!modRoot.isDirectory()) {
        throw new FileNotFoundException("Module project '" + modPath + "' is not found in '" + modRoot.getPath() + "'");
      }
      loadModule(new JavaDirectory(modRoot));
    }

    // Read back from appCnr after all loadModule calls, so it holds the main module and every
    // other module added.
    modules = appCnr.getModuleProjects();
    String names = "";
    for (ModuleProjectPropCnr mp : modules) {
      if (!names.isEmpty()) {
        names += ", ";
      }
      names += mp.getPropName();
    }
    if (verbose) {
      // The nanosecond difference is cut to whole milliseconds, then divided as a double:
      // 1_234_567_890 ns gives 1234 ms and prints 1.234s.
      System.out.println(" - Completed loading required Module project" + (modules.length > 1 ? "s" : "") + " " + names + ": @" 
                + (((System.nanoTime() - start) / 1_000_000) / 1000.0) + "s");
    }
  }


  /**
   * A null or empty setting yields null. A relative name is resolved against the absolute root
   * without normalizing: root /work/main with "../out/app.jar" gives /work/main/../out/app.jar. An
   * absolute name is kept as is, following Path.resolve. A name the platform rejects is logged and
   * yields null.
   */
  public File getDestinationJar(File fileRoot) {
    String fileName = dist.getDestinationJar();
    try {
      return ((fileName == null || fileName.isEmpty()) ? null : fileRoot.getAbsoluteFile().toPath().resolve(fileName).toFile());
    } catch (InvalidPathException e) {
      ILog.SEVERE(getClass(), "Destination Jar \"" + fileName + "\": " + e.getMessage());
      return null;
    }
  }


  /**
   * Resolves references across the whole tree, then sorts each errored item into the caller's
   * lists as "referenceName<TAB>message". Severity 2 goes to warns and severity 1 to errors. Any
   * other severity is silently ignored.
   */
  public void resolveReferences(List<String> errors, List<String> warns) {
    // Resolve all value references in the entire application
    appCnr.resolveReferences(false);

    // Validate all property item values
    final ArrayList<PropErrorItemOrigin> errValues = new ArrayList<PropErrorItemOrigin>();
    appCnr.getErroredPropItems(errValues, true);
    for (PropErrorItemOrigin pi : errValues) {
      final String info = pi.property.getReferencePropName() + "\t" + pi.errorItem.getMessage();
      switch (pi.errorItem.getSeverity()) {
        case 2:
          warns.add(info);
          break;
        case 1:
          errors.add(info);
          break;
      }
    }
  }


  /**
   * Returns a message for the first PROJECT classpath entry whose path does not name a loaded
   * module, or null when all resolve. Lookup is by prop name, and loadModule renames each module
   * to its directory name, so the entry path must match a module folder name.
   */
  public String verifyModules() {
    for (ModuleProjectPropCnr mp : modules) {
      for (ClasspathEntry ce : mp.getSettings().getClasspathEntries()) {
        if (ce.type == ClasspathEntry.Type.PROJECT && appCnr.getProp(ce.path, ModuleProjectPropCnr.class) == null) {
          return "Classpath dependency in project '" + mp.getPropName() + "' to project '" + ce.path + "' is not resolved"
            + ": add the project '" + ce.path + "' to the Modules to include when building the distribution";
        }
      }
    }
    return null;
  }

  
  /**
   * Keeps the file and folder containers, but empties each file container of its children and
   * removes any other kind of prop. Subfolders are handled recursively. Each container is unlocked
   * while it is edited and then set read-only again, even if it was not read-only before.
   */
  private static void clearAssets(PropCnr folder) { // Must delete all assets in the property tree
    folder.setPropReadOnly(false); // Make changeable
    for (GProp prop : folder.getProps()) {
      if (prop instanceof FileURIPropCnr fileProp) {
        fileProp.setPropReadOnly(false);
        for (GProp childProp : fileProp.getProps()) {
          System.err.println("Removing property in assets: " + childProp);
          childProp.setPropReadOnly(false);
          fileProp.removeProp2(childProp);
        }
        // Relocks the file container once its children are gone.
        fileProp.setPropReadOnly(true);
      } else if (prop instanceof FolderURIPropCnr subFolder) {
        clearAssets(subFolder);
      } else {
        System.err.println("Removing property in assets: " + prop);
        prop.setPropReadOnly(false);
        folder.removeProp2(prop);
      }
    }
    folder.setPropReadOnly(true);
  }

  
  /**
   * Collect all resources for all Module Projects and create the 'resource' operations
   * @param source Progress context passed to cancel and progress callbacks
   * @return Number of entries
   */
  public int createResourceOperations(Object source) throws IOException, CancelException {
    // Maps each external library file or directory to its unique name under $ext. It is shared
    // across all modules, so a library used by several modules is packed once. Insertion order
    // fixes the order of the $ext entries.
    final LinkedHashMap<File, String> extLibrariesDirs = new LinkedHashMap<File, String>();
    
    // Recursively list the contents of "asset" folders in each Module Project
    for (ModuleProjectPropCnr mp : modules) {
      // First, the folder named after the Module Project
      final String mpName = mp.getPropName();
      // The module's root folder entry comes first, so every entry for this module lands beneath
      // it.
      addOperation(new FolderOperation(mpName));
      
      // Then add the contents of all "asset" folders in the Module Project 
      final PropCnr assetsFolder = (PropCnr) mp.getProp("assets", PropCnr.class);
      if (assetsFolder == null) {
        throw new FileNotFoundException("Assets folder not found for Module '" + mp.getPropName() + "'");
      }
      // Queues the asset files before clearAssets strips the asset property tree, which then goes
      // into the XML.
      addResourceOperations(assetsFolder, mpName);
      clearAssets(assetsFolder);

      // Add the classpath operations, collecting external library directories and files
      addClasspathOperations(mp, extLibrariesDirs, source);
    }

    // Then, external library directories and files in a folder '$ext'
    if (!extLibrariesDirs.isEmpty()) {
      // This only runs when addClasspathOperations collected something, which happens only when
      // dist.doIncludeExternals() is true.
      addOperation(new FolderOperation("$ext"));
      for (Map.Entry<File, String> entry : extLibrariesDirs.entrySet()) {
        final File file = entry.getKey();
        if (file.isDirectory()) {
          final FolderOperation op = new FolderOperation(new JavaDirectory(file), "$ext/" + entry.getValue());
          addOperation(op);
          // populate runs after this folder's own operation is queued and receives this
          // distributor and the progress source.
          op.populate(this, source);
        } else {
          addOperation(new FileOperation(new JavaFile(file), "$ext/" + entry.getValue()));
        }
      }
    }

    // The count covers every queued folder and file operation from all modules, not only files.
    return operations.size();
  }

  /**
   * Builds slash-joined entry paths: module "main" with folder "assets" gives "main/assets",
   * subfolder "img" gives "main/assets/img", and file "logo.png" gives "main/assets/img/logo.png".
   * Subfolders of a folder are queued before that folder's files.
   */
  private void addResourceOperations(PropCnr folderProp, String parentPath) throws IOException, CancelException {
    final String propName = folderProp.getPropName();
    final String propPath = (parentPath != null) ? parentPath + "/" + propName : propName;
    addOperation(new FolderOperation(propPath));

    // Add resources from subfolders
    for (FolderURIPropCnr subFolder : (FolderURIPropCnr[]) folderProp.getProps(FolderURIPropCnr.class)) {
      addResourceOperations(subFolder, propPath);
    }

    // Add resources from files
    try {
      for (FileURIPropCnr file : (FileURIPropCnr[]) folderProp.getProps(FileURIPropCnr.class)) {
        // The URL is converted through a URI to a File, so it has to be a file URL. A malformed
        // URI is wrapped in an IOException.
        addOperation(new FileOperation(new JavaFile(new File(file.getURL().toURI())), propPath + "/" + file.getPropName()));
      }
    } catch (URISyntaxException e) {
      throw new IOException("Resource error", e);
    }
  }

  /**
   * Packs a module's classpath under "<module>/classpath" and builds a new classpath list. That
   * list is written back to the module settings at the end, so the XML describes the packaged
   * layout rather than the developer's machine.
   */
  private void addClasspathOperations(ModuleProjectPropCnr module, LinkedHashMap<File, String> extLibraries, Object source) throws IOException, CancelException {
    final ModuleProjectSettings propCnr = module.getSettings();
    final ArrayList<ClasspathEntry> retainedClasspath = new ArrayList<ClasspathEntry>();
    final boolean classpathExternal = dist.doIncludeExternals();
    final boolean classpathSrc = dist.doIncludeAppSource();
    // handledDataPaths drops duplicate project library and project directory entries within one
    // module. createdDataFolder records which folder entries exist under the classpath folder,
    // starting with the classpath folder itself.
    final HashSet<String> handledDataPaths = new HashSet<String>();
    final HashSet<String> createdDataFolder = new HashSet<String>();
    final String dataPathConcat = module.getPropName() + "/classpath";

    addOperation(new FolderOperation(dataPathConcat));
    createdDataFolder.add(dataPathConcat);
    for (ClasspathEntry ce : propCnr.getClasspathEntries()) {
      final String dataPath = ce.path;
      switch (ce.type) {
        // The external library must exist as a file even when externals are not packed. When they
        // are packed, the entry is rewritten as a PROJECT_LIBRARY under "$ext/". Otherwise the
        // original absolute entry is kept.
        case EXTERNAL_LIBRARY:
          File library = new File(dataPath);
          if (!library.isFile()) {
            throw new FileNotFoundException("Classpath entry with external library '" + dataPath + "' is not found in Module '" + module.getPropName() + "'");
          }
          if (classpathExternal) {
            final String fileName = uniqueExternalName(library, "extlib", extLibraries);
            retainedClasspath.add(new ClasspathEntry(ClasspathEntry.Type.PROJECT_LIBRARY, "$ext/" + fileName));
          } else {
            retainedClasspath.add(ce); // external library
          }
          break;
        // Same as an external library, but it must be a directory and is rewritten as a
        // PROJECT_DIRECTORY under "$ext/".
        case EXTERNAL_DIRECTORY:
          File dir = new File(dataPath);
          if (!dir.isDirectory()) {
            throw new FileNotFoundException("Classpath entry with external library '" + dataPath + "' is not found in Module '" + module.getPropName() + "'");
          }
          if (classpathExternal) {
            final String fileName = uniqueExternalName(dir, "extdir", extLibraries);
            retainedClasspath.add(new ClasspathEntry(ClasspathEntry.Type.PROJECT_DIRECTORY, "$ext/" + fileName));
          } else {
            retainedClasspath.add(ce); // external directory
          }
          break;
        case PROJECT_LIBRARY:
          // A repeated path is skipped entirely, so it appears once in both the JAR and the
          // rewritten classpath.
          if (handledDataPaths.add(dataPath)) {
            File projectLibrary = new File(module.getDevelopmentDirectory(), dataPath);
            if (!projectLibrary.isFile()) {
              throw new FileNotFoundException("Classpath entry with project library '" + dataPath + "' is not found in Module '" + module.getPropName() + "'");
            }
            // For "lib/a/x.jar" with a module named main, this queues "main/classpath/lib" and
            // "main/classpath/lib/a", then the file entry "main/classpath/lib/a/x.jar".
            addParentFolderOperations(dataPath, dataPathConcat, createdDataFolder);
            final String cp = dataPathConcat + "/" + dataPath;
            addOperation(new FileOperation(new JavaFile(projectLibrary), cp));
            retainedClasspath.add(ce);
          }
          break;
        case PROJECT_DIRECTORY:
          if (handledDataPaths.add(dataPath)) {
            File classesDirectory = new File(module.getDevelopmentDirectory(), dataPath);
            if (!classesDirectory.isDirectory()) {
              throw new FileNotFoundException("Classpath entry with project directory '" + dataPath + "' is not found in Module '" + module.getPropName() + "'");
            }
            addParentFolderOperations(dataPath, dataPathConcat, createdDataFolder);
            final String cp = dataPathConcat + "/" + dataPath;
            // An empty path means the development directory itself, so its contents go straight
            // into "<module>/classpath" instead of a path ending in a slash.
            final String incoming = dataPath.isEmpty() ? dataPathConcat : cp;
            final FolderOperation op = new FolderOperation(new JavaDirectory(classesDirectory), incoming);
            addOperation(op);
            op.populate(this, source);
            retainedClasspath.add(ce);
          }
          break;
        // Source directories are packed only when app source is included. They are never added to
        // retainedClasspath, so they leave the written classpath either way.
        case SOURCE_DIRECTORY:
          if (classpathSrc) {
            File sourceDirectory = new File(module.getDevelopmentDirectory(), dataPath);
            if (!sourceDirectory.isDirectory()) {
              throw new FileNotFoundException("Classpath entry with source directory '" + dataPath + "' is not found in Module '" + module.getPropName() + "'");
            }
            final String cp = dataPath.isEmpty() ? dataPathConcat : dataPathConcat + "/" + dataPath;
            final FolderOperation op = new FolderOperation(new JavaDirectory(sourceDirectory), cp);
            addOperation(op);
            op.populate(this, source);
          }
          break;
        // Project references and containers are kept unchanged, and no files are packed for them.
        case PROJECT:
        case CONTAINER:
          retainedClasspath.add(ce);
          break;
      } // End switch (entry.type)
    }
    // Replaces the module's classpath with the rebuilt list, which drops duplicates and source
    // directories.
    propCnr.setClasspath(retainedClasspath);
  }


  /**
   * The last path segment is the library or directory itself, so folder entries are made only for
   * the segments before it. An empty or single-segment path adds none. The set ensures each folder
   * is queued once per module.
   */
  private void addParentFolderOperations(String path, String dataPathConcat, HashSet<String> createdDataFolder) {
    final String[] pathParts = path.split("/");
    String subdir = dataPathConcat;
    for (int j = 0, n = pathParts.length - 1; j < n; ++j) {
      subdir += ("/" + pathParts[j]);
      if (createdDataFolder.add(subdir)) {
        addOperation(new FolderOperation(subdir));
      }
    }
  }

  
  /**
   * The same File always gets back the name it was first given. A new file takes its plain name
   * when that name is free, otherwise the first free name in the series prefix_name, prefix_2_name
   * and so on: a second distinct util.jar becomes extlib_util.jar and a third becomes
   * extlib_2_util.jar. Files are compared by path with File.equals.
   */
  private String uniqueExternalName(File file, String prefix, LinkedHashMap<File, String> extLibraries) {
    String result = extLibraries.get(file);
    if (result != null) {
      return result;
    }
    String fileName = file.getName();
    int cnt = 0;
    final String baseName = fileName;
    while (extLibraries.containsValue(fileName)) {
      cnt += 1;
      fileName = cnt == 1 ? (prefix + "_" + baseName) : (prefix + "_" + cnt + "_" + baseName);
    }
    extLibraries.put(file, fileName);
    return fileName;
  }

  
  /**
   * The given path only identifies the tree being loaded. The caller's stream is closed here
   * through the buffered wrapper.
   */
  public PropCnr loadFile(String path, InputStream in) throws IOException, PropException {
    try (BufferedInputStream fin = new BufferedInputStream(in)) {
      // Load the settings or property tree
      return propFactory.loadPropTree(getPropertyManager(), path, fin, true);
    }
  }
  
  public PropCnr loadFile(File file) throws IOException, PropException {
    try (BufferedInputStream fin = new BufferedInputStream(new FileInputStream(file))) {
      // Load the settings or property tree
      return propFactory.loadPropTree(getPropertyManager(), file.getAbsolutePath(), fin, true);
    }
  }

  /**
   * Returns null, not an empty list, when the distributor was built without a plugin loader.
   */
  public List<IPluginDescriptor<?>> loadPlugins(String name) throws IOException {
      // Names using the "com.zaltenex." prefix are mapped to "com.galvedor." before loading, as
      // pluginsList does for the manifest.
      return (pluginLoader != null) ? pluginLoader.loadPlugins(name.replace("com.zaltenex.", "com.galvedor.")) : null;
  }

  /**
   * After loading, the root container's class is checked against expectedPropType. A mismatch
   * throws a PropException naming both classes, and that check is what backs the unchecked cast.
   */
  @SuppressWarnings("unchecked")
  protected <PC extends PropCnr> PC loadFile(IIFile file, Class<PC> expectedPropType, Object source) throws IOException, PropException {
    try (BufferedInputStream fin = new BufferedInputStream(file.openInputStream(source))) {
      // Load the settings or property tree
      final PropCnr propCnr = propFactory.loadPropTree(getPropertyManager(), file.getFullPath(), fin, true);
      if (!expectedPropType.isInstance(propCnr)) {
        throw new PropException(propCnr, "File '" + file.getFullPath() + "' contained a property of class '" + propCnr.getClass().getCanonicalName() + "'"
          + " but '" + expectedPropType.getCanonicalName() + "' was expected");
      }
      return (PC)propCnr;
    }
  }


  public void addOperation(IOperation op) {
    operations.add(op);
  }

  /**
   * createJar calls this before each operation. An override can stop the build by throwing
   * CancelException, which createJar does not declare, so it has to be unchecked.
   */
  protected void checkCanceled(Object source) throws CancelException {
    // No cancel in non progress context;
  }

  /**
   * createJar calls this once per operation, folders included, with a count of 1.
   */
  protected void worked(Object source, int n) {
    // No participation in non progress context;
  }

  /**
   * The module is renamed to its directory name before being added, so lookups by name in appCnr
   * use folder names. The loaded tree is read-only, and only the main settings container and the
   * push and PWA containers are unlocked here. createXml locks push and PWA again before
   * rendering.
   */
  protected void loadModule(IIDirectory mpDirectory) throws IOException, PropException {
    final File mpRoot = mpDirectory.getFile(null);
    final ModuleProjectPropCnr mp = ModuleProject.loadModuleProject(this, mpRoot, null, verbose);
    mp.renameProp(Atom.get(mpRoot.getName()));
    appCnr.addProp(mp);

    // All properties are now read-only, unlock to allow transformation
    mp.getSettings().getMainPropCnr().setPropReadOnly(false);
    PropCnr prop = mp.getPushProps();
    if (prop != null) {
      prop.setPropReadOnly(false);
    }
    prop = mp.getPWAProps();
    if (prop != null) {
      prop.setPropReadOnly(false);
    }

    // All errors must be removed, therefore clear all errors
    clearErrors(mp);
  }


  /**
   * Clear all errors and remove the editor-only properties
   * @param propCnr 
   */
  private void clearErrors(PropCnr propCnr) throws PropException {
    // Editor-only props are removed. Every other prop has its error cleared, and containers are
    // handled recursively, so no error markers reach the packaged tree.
    propCnr.setPropError(null);
    for (GProp p : propCnr.getProps()) {
      if (p.isPropForEditor()) {
        propCnr.removeProp(p);
      } else {
        if (p instanceof PropCnr pc) {
          clearErrors(pc);
        }
        p.setPropError(null);
      }
    }
  }


  /**
   * Create the application JAR
   * @param source Progress context passed to cancel and progress callbacks
   * @return The created temporary JAR file
   * @throws IOException 
   */
  public File createJar(Object source) throws IOException {
    // Stored entries need their size and CRC before their data is written, so in uncompressed mode
    // each file is read twice, once for the CRC and once to copy it. The returned temporary file
    // is not deleted here, so the caller owns it.
    final Manifest mf = new Manifest();
    // Fill manifest info
    final Attributes attrib = mf.getMainAttributes();
    attrib.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    attrib.putValue("Created-By", CREATED_BY);
    attrib.putValue("Application-Name", "iiziApp");
    attrib.putValue("iiziApp-File", "iiziApp.xml");
    // Needs modules, so loadApplicationDefinition must have run.
    attrib.putValue("IIZI-Plugins", pluginsList());
    attrib.putValue("Codebase", "*");
    attrib.putValue("Permissions", "all-permissions");
    attrib.putValue("Trusted-only", "true");
    if (dist.doJarSeal()) {
      attrib.putValue("Sealed", "true");
    }
    final String appName = dist.getName();
    if (appName != null && !appName.isEmpty()) {
      attrib.putValue("iiziApp-Name", appName);
    }
    final String appDescr = dist.getDescription();
    if (appDescr != null && !appDescr.isEmpty()) {
      attrib.putValue("iiziApp-Description", appDescr);
    }

    // Created in the platform's default temporary directory.
    final File jarFile = File.createTempFile("iizi-dist", ".jar");
    if (verbose) {
      System.out.println("\nJAR:");
    }
    try (FileOutputStream fout = new FileOutputStream(jarFile)) {
      JarOutputStream ja = new JarOutputStream(fout, mf);
      final boolean compression = dist.doJarCompression();
      ja.setLevel(compression ? Deflater.BEST_COMPRESSION : Deflater.NO_COMPRESSION);
      // Null selects deflated entries. A non-null CRC32 selects stored entries and is reset and
      // reused for each file.
      final CRC32 crcForStore = compression ? null : new CRC32();

      // Add the XML app file first
      final byte[] theXML = createXml();
      // The XML is the first entry after the manifest and is built in memory, so its exact length
      // and CRC are known up front.
      JarEntry ze = new JarEntry("iiziApp.xml");
      ze.setSize(theXML.length);
      ze.setTime(System.currentTimeMillis());
      if (crcForStore == null) { // Compressed
        ze.setMethod(ZipEntry.DEFLATED);
      } else { // Stored (no compression)
        crcForStore.update(theXML);
        ze.setMethod(ZipEntry.STORED);
        ze.setCompressedSize(theXML.length);
        ze.setCrc(crcForStore.getValue());
      }
      ja.putNextEntry(ze);
      ja.write(theXML);

      // Copy all resources
      final byte[] buf = new byte[8192];
      ja.closeEntry();
      if (verbose) {
        System.out.println(" F - iiziApp.xml (" + theXML.length + ")");
      }

      // Then interate over all this modules resources
      boolean closedJa = false;
      try {
        for (final IOperation op : operations) {
          checkCanceled(source);
          if (op instanceof FileOperation fop) {
            // Compute the CRC for stored content
            if (crcForStore != null) {
              // The file is read in full for the CRC, then reopened for copying. It must not
              // change between the two passes, or the entry's size and CRC will not match its
              // data.
              crcForStore.reset();
              try (final BufferedInputStream in = new BufferedInputStream(fop.file.openInputStream(source))) {
                int bytesRead;
                while ((bytesRead = in.read(buf)) >= 0) {
                  crcForStore.update(buf, 0, bytesRead);
                }
              }
            }

            // Write the file entry
            try (final BufferedInputStream in = new BufferedInputStream(fop.file.openInputStream(source))) {
              // Resource sources - copy them to the distribution JAR file
              ze = new JarEntry(fop.path);
              // The size is set before the data is written, and the count check after copying
              // catches a file whose length differed from what getFileSize reported.
              final long lenLong = fop.file.getFileSize();
              final long timeLong = fop.file.getLastModified();
              ze.setSize(lenLong);
              // Only a positive modification time is applied. Otherwise the entry keeps whatever
              // time the JAR stream assigns by default.
              if (timeLong > 0) {
                ze.setTime(timeLong);
              }
              if (crcForStore == null) { // Compressed
                ze.setMethod(ZipEntry.DEFLATED);
              } else { // Stored (no compression)
                ze.setMethod(ZipEntry.STORED);
                ze.setCompressedSize(lenLong); // crc32 was already calculated above
                ze.setCrc(crcForStore.getValue());
              }
              ja.putNextEntry(ze);
              if (verbose) {
                System.out.println(" F - " + fop.path + " (" + lenLong + ")");
              }
              long cnt = 0;
              try {
                int bytesRead;
                while ((bytesRead = in.read(buf)) >= 0) {
                  ja.write(buf, 0, bytesRead);
                  cnt += bytesRead;
                }
              } finally {
                // Closing in finally ends the entry even when reading the source fails partway
                // through.
                ja.closeEntry();
              }
              if (cnt != lenLong) {
                throw new IOException("Different byte count written " + cnt + ", should be " + lenLong + ", file " + fop.file.getFullPath());
              }
            }
          } else { // Create folder entry (with trailing '/')
            // Any operation that is not a FileOperation is cast to FolderOperation, so operations
            // may hold only these two types.
            final FolderOperation folderOp = (FolderOperation) op;
            // The trailing slash is what marks a directory entry in the archive.
            ja.putNextEntry(new JarEntry(folderOp.path + "/"));
            ja.closeEntry();
            if (verbose) {
              System.out.println(" D - " + folderOp.path + "/");
            }
          }
          worked(source, 1);
        }
        ja.finish();
        ja.close();
        closedJa = true;
      } catch (IOException e) {
        ja.finish();
        ja.close();
        closedJa = true;
        throw e;
      } finally {
        if (!closedJa) {
          try {
            ja.finish();
          } catch (Exception e) { /* Ignore */ }
          try {
            ja.close();
          } catch (Exception e) { /* Ignore */ }
        }
      }
    }
    return jarFile;
  }

  private byte[] createXml() throws IOException {
    // Collect all property item errors and clear them
    final ArrayList<PropErrorItemOrigin> valueErrorProps = new ArrayList<PropErrorItemOrigin>();
    // Collects every errored item, clears each marker, and then checks again. Any error still
    // found on the second pass aborts the build with an IOException.
    appCnr.getErroredPropItems(valueErrorProps, true);
    final int cntOfErrors = valueErrorProps.size(); // Clear all errors, required
    for (PropErrorItemOrigin pv : valueErrorProps) {
      pv.property.setPropError(null); // Mark as OK
    }
    if (cntOfErrors > 0) { // Verify that no errors remain
      valueErrorProps.clear();
      appCnr.getErroredPropItems(valueErrorProps, true);
      final int cntOfErrorsPass2 = valueErrorProps.size();
      if (cntOfErrorsPass2 > 0) {
        throw new IOException("Cloned property tree still contains " + cntOfErrorsPass2 + " errors");
      }
    }
    
    // For all Modules, make the push and PWA properties read-only again
    for (ModuleProjectPropCnr mp : appCnr.getModuleProjects()) {
      PropCnr prop = mp.getPushProps();
      if (prop != null) {
        prop.setPropReadOnly(true);
      }
      prop = mp.getPWAProps();
      if (prop != null) {
        prop.setPropReadOnly(true);
      }
    }

    // Render the application properties to XML
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      // The whole application tree is rendered into memory, so the XML's length is known before
      // its JAR entry is written.
      XMLUtilities.saveXMLDocument(propFactory.createDocument(appCnr), bos);
    } catch (TransformerException e) {
      throw new IOException("Failed creating application XML", e);
    }
    return bos.toByteArray();
  }


  /**
   * Builds the union of every module's comma-separated plugin list. Settings "x,y" and "y,z" give
   * the three names x, y and z. The HashSet removes duplicates, so the output order is not fixed.
   * Each name gets the same prefix rewrite that loadPlugins applies.
   */
  private String pluginsList() {
    // Collect all plugin module, package items
    final HashSet<String> items = new HashSet<String>();
    for (ModuleProjectPropCnr mp : modules) {
      final String pi = mp.getSettings().getPlugins();
      if (pi != null) {
        items.addAll(List.of(pi.split(",")));
      }
    }
    // Join with comma
    final StringBuilder sb = new StringBuilder();
    for (String name : items) {
      if (sb.length() > 0) {
        sb.append(',');
      }
      sb.append(name.replace("com.zaltenex.", "com.galvedor."));
    }
    return sb.toString();
  }
}
