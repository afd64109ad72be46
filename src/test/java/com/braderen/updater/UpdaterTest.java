/*
 * Runs Updater.main end to end inside a JUnit temp folder and checks what it leaves behind. Each
 * test lays out a Temp folder of files with writeTemp, then calls runUpdater. runUpdater copies
 * the compiled classes into http/localhost/app/lib, loads Updater from there and closes the dialog
 * it shows, asserting that dialog's title. Runs change the global user.dir, os.name and user.home
 * properties, which are put back after each test. The debug-log test also creates and deletes
 * files in the process's working folder.
 */
package com.braderen.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest
{

	/**
	 * The first three names are expected in the install folder after an update; UpdateLauncher.jar
	 * is expected to be left out.
	 */
	private static final String[] itsFileNames = {"a.txt", "b.bin", "app.Versionfiles.dat", "UpdateLauncher.jar"};

	@TempDir
	Path itsDir;

	/**
	 * Read when JUnit builds the instance for each test, so these hold the values from before that
	 * test changes them.
	 */
	private final String itsUserDir = System.getProperty("user.dir");
	private final String itsOsName = System.getProperty("os.name");
	private final String itsUserHome = System.getProperty("user.home");

	@AfterEach
	void restoreProperties()
	{
		System.setProperty("user.dir", itsUserDir);
		System.setProperty("os.name", itsOsName);
		System.setProperty("user.home", itsUserHome);
	}

	@Test
	void copiesTempIntoInstallFolderAndRemovesTemp() throws Exception
	{
		Path aTemp = writeTemp(itsDir);

		runUpdater(itsDir, itsDir, "Upgraded Successfully");

		Path aInstall = itsDir.resolve("http/localhost/app");
		// Stops at 3 so UpdateLauncher.jar is left out of the comparison; it is checked for
		// absence below.
		for (int i = 0; i < 3; i++)
		{
			assertArrayEquals(content(itsFileNames[i]), Files.readAllBytes(aInstall.resolve(itsFileNames[i])));
		}
		assertFalse(Files.exists(aInstall.resolve("UpdateLauncher.jar")));
		assertFalse(Files.exists(aTemp));
	}

	@Test
	void keepsTempAndVersionFilesBackWhenACopyFails() throws Exception
	{
		Path aTemp = writeTemp(itsDir);
		Path aInstall = itsDir.resolve("http/localhost/app");
		// A folder where b.bin should go makes its copy fail.
		Files.createDirectories(aInstall.resolve("b.bin"));

		runUpdater(itsDir, itsDir, "Upgrade Failed");

		assertArrayEquals(content("b.bin"), Files.readAllBytes(aTemp.resolve("b.bin")));
		assertFalse(Files.exists(aInstall.resolve("app.Versionfiles.dat")));
	}

	@Test
	void withoutTempCopiesNothingAndStillShowsDialog() throws Exception
	{
		// No Temp folder exists here, so the app folder should hold only the lib folder that
		// runUpdater itself created.
		runUpdater(itsDir, itsDir, "Upgraded Successfully");

		try (Stream<Path> aFiles = Files.list(itsDir.resolve("http/localhost/app")))
		{
			assertArrayEquals(new Object[] {itsDir.resolve("http/localhost/app/lib")}, aFiles.toArray());
		}
	}

	@Test
	void logsStepsOnlyWhenDebugFileIsPresent() throws Exception
	{
		// Relative paths resolve against the process's working folder, whatever user.dir says.
		Path aDebug = Paths.get("Debug.txt").toAbsolutePath();
		Path aLog = Paths.get("UpdaterLog.txt").toAbsolutePath();
		// Clears any log left by an earlier run so the assertions see only this run's lines.
		Files.deleteIfExists(aLog);
		Files.createFile(aDebug);
		try
		{
			writeTemp(itsDir);
			runUpdater(itsDir, itsDir, "Upgraded Successfully");
			String aText = Files.readString(aLog);
			assertTrue(aText.contains("a.txt copied."), aText);
			assertTrue(aText.contains("app.Versionfiles.dat copied."), aText);
			assertTrue(aText.contains("Skipped file  UpdateLauncher.jar"), aText);
			assertTrue(aText.contains("Copy files process completed"), aText);
		}
		finally
		{
			// Removed in finally so later runs, including the one below, do not log.
			Files.delete(aDebug);
			Files.deleteIfExists(aLog);
		}

		// Temp was removed by the first run and Debug.txt is gone, so this run must not create the
		// log.
		runUpdater(itsDir, itsDir, "Upgraded Successfully");
		assertFalse(Files.exists(aLog));
	}

	@Test
	void onMacReadsWorkingFolderFromPathDat() throws Exception
	{
		Path aInstall = Files.createDirectories(itsDir.resolve("install"));
		Path aHome = itsDir.resolve("home");
		Path aCache = Files.createDirectories(aHome.resolve("Library/Caches/Java Web Start/Cache/http/localhost/app"));
		// user.dir is pointed at the home folder below, so the install folder can only come from
		// this Path.dat line.
		Files.writeString(aCache.resolve("Path.dat"), "user.dir=" + aInstall + "\n");
		Path aTemp = writeTemp(aInstall);
		// The font manager reads os.name when a font is first measured: measure one before it changes.
		new JLabel("x").getPreferredSize();
		System.setProperty("os.name", "Mac OS X");
		System.setProperty("user.home", aHome.toString());

		runUpdater(aInstall, aHome, "Upgraded Successfully");

		assertTrue(Files.exists(aInstall.resolve("http/localhost/app/a.txt")));
		assertFalse(Files.exists(aTemp));
		assertTrue(Files.isDirectory(aInstall.resolve("Data")));
	}

	/**
	 * Same name gives the same bytes, for example "bytes of a.txt", so a copied file is checked by
	 * regenerating its expected content.
	 */
	private static byte[] content(String theName)
	{
		return ("bytes of " + theName).getBytes();
	}

	private static Path writeTemp(Path theDir) throws Exception
	{
		Path aTemp = Files.createDirectories(theDir.resolve("Temp"));
		for (String aName : itsFileNames)
		{
			Files.write(aTemp.resolve(aName), content(aName));
		}
		return aTemp;
	}

	/**
	 * Lays the built classes and Cut.gif under theDir/http/localhost/app/lib, points user.dir at
	 * theUserDir, runs Updater.main from there and closes its dialog, as OK would exit, checking its title.
	 */
	private static void runUpdater(Path theDir, Path theUserDir, String theTitle) throws Exception
	{
		Path aClasses = Paths.get(Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path aLib = theDir.resolve("http/localhost/app/lib");
		// Files.copy throws if a target exists, so the classes are laid out once per folder; the
		// debug-log test runs twice in one folder.
		if (!Files.exists(aLib))
		{
			Files.createDirectories(aLib.getParent());
			try (Stream<Path> aPaths = Files.walk(aClasses))
			{
				for (Path aPath : (Iterable<Path>) aPaths::iterator)
				{
					// The walk yields aClasses itself first, and copying a directory makes an
					// empty one, so this creates lib before its contents.
					Files.copy(aPath, aLib.resolve(aClasses.relativize(aPath).toString()));
				}
			}
		}
		System.setProperty("user.dir", theUserDir.toString());

		AtomicReference<String> aClosed = new AtomicReference<>();
		// Polls every 50 ms for up to 60 s; posting WINDOW_CLOSING closes the dialog as its OK
		// would, and recording the title ends the loop.
		Thread aCloser = new Thread(() ->
		{
			long aEnd = System.currentTimeMillis() + 60000;
			while (aClosed.get() == null && System.currentTimeMillis() < aEnd)
			{
				for (Window aWindow : Window.getWindows())
				{
					if (aWindow.isShowing() && aWindow instanceof Dialog)
					{
						Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(aWindow, WindowEvent.WINDOW_CLOSING));
						aClosed.set(((Dialog) aWindow).getTitle());
					}
				}
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		});
		// A daemon thread cannot keep the JVM alive if main throws before a dialog appears.
		aCloser.setDaemon(true);
		aCloser.start();

		// The platform loader is the parent so Updater loads from the lib copy rather than from
		// the test classpath.
		try (URLClassLoader aLoader = new URLClassLoader(new URL[] {aLib.toUri().toURL()}, ClassLoader.getPlatformClassLoader()))
		{
			// The cast passes the empty array as main's single argument instead of spreading it as
			// varargs.
			aLoader.loadClass(Updater.class.getName()).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		}
		aCloser.join();
		// aClosed stays null if no dialog showed within 60 s, which fails this check.
		assertEquals(theTitle, aClosed.get());
	}
}
