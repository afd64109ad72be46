/*
 * Copies a downloaded update from a Temp folder under the working directory into the install
 * subdirectory and then tells the user the result in a dialog. The constructor runs the steps in a
 * fixed order: getUserdir may reset user.dir on a Mac, readInfo loads a serialized map from
 * Data/Prod.dat, initializeWriter opens a log file only when Debug.txt exists, and copyFiles does
 * the copying. copyFiles and copy share the isCopyFailed flag, which picks the dialog text, stops
 * the version files from being copied and keeps Temp. Every message goes through log, which writes
 * only while the debug writer is open.
 */
package com.braderen.updater;

import java.awt.event.WindowAdapter;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Updater
{

	private boolean       isDebug           = false;
	/**
	 * Set by either catch block; once true it stays true for the rest of the run.
	 */
	private boolean       isCopyFailed      = false;
	private String        itsUserDir        = "";
	/**
	 * Holds the map read from Prod.dat, or a one-entry fallback map with "apptitle" when that read
	 * fails.
	 */
	private HashMap       itsHashMap;
	/**
	 * Stays null unless Debug.txt exists; the constructor closes it after copyFiles.
	 */
	private PrintWriter   itsWriter;

	public Updater(int theType)
	{
		// Must run first, because readInfo and copyFiles build their paths from the user.dir
		// property it may replace.
		getUserdir();
		readInfo();

		JFrame aFrame = new JFrame();
		aFrame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing()
			{
				System.exit(0);
			}
		});

		// Opened after readInfo, so only the copy steps reach the log.
		initializeWriter();

		copyFiles();

		if (itsWriter != null)
		{
			itsWriter.flush();
			itsWriter.close();
		}

		String aMsg 				= "Program has been successfully upgraded. Please relaunch the Program to get the upgraded version.";
		String aTitle 				= "Upgraded Successfully";
		int aMsgType 				= JOptionPane.INFORMATION_MESSAGE;
		if (isCopyFailed)
		{
			aMsg 					= "Program could not be upgraded: some files were not copied. The update is kept in the Temp folder.";
			aTitle 					= "Upgrade Failed";
			aMsgType 				= JOptionPane.ERROR_MESSAGE;
		}
	    Object[] aOptions 			= {"OK"};
	    
	    int aOption = JOptionPane.showOptionDialog(aFrame,
                aMsg, aTitle, JOptionPane.YES_NO_OPTION,
                aMsgType, null, aOptions, aOptions[0]);
	    
	    // Index 0 is the single "OK" option; closing the dialog returns -1 and skips the exit, and
	    // disposing the frame that owned the dialog then lets the program end.
	    if (aOption == 0)
		{
			System.exit(0);
		}
		aFrame.dispose();

	}

	private void copyFiles()
	{

		log("Copy files process started ");
		try
		{
			String aUserDir  		= System.getProperty("user.dir");
			String aFileSep  		= System.getProperty("file.separator");

			// The install subdirectory is derived from the path of the jar that holds Cut.gif,
			// starting at "http" and dropping the last two path segments
			ClassLoader aClassLoader = this.getClass().getClassLoader();
			String aLocation = aClassLoader.getResource("Cut.gif").getPath();
			log(" Jars Location  " + aLocation);
			aLocation = aLocation.substring(aLocation.indexOf("http"));
			aLocation = aLocation.substring(0, aLocation.lastIndexOf("/"));
			// Dropping two segments: ".../http/host/app/lib/Cut.gif" becomes "http/host/app" (the
			// "!/Cut.gif" jar entry is dropped with the first cut). A resource path without "http"
			// makes indexOf return -1 and substring throw; the handler below reports the failure.
			aLocation = aLocation.substring(0, aLocation.lastIndexOf("/"));
			aLocation = aLocation.replace("/", aFileSep);

			log(" UserDir  " + aUserDir);
			String aSrcDirLocation = aUserDir + aFileSep + "Temp";
			String aDestinationDirLocation = aUserDir + aFileSep + aLocation;
			log(" SrcDirLocation  " + aSrcDirLocation);
			log(" DestinationDirLocation  " + aDestinationDirLocation);

			File aSrcDir = new File(aSrcDirLocation);
			File aDestinationDir = new File(aDestinationDirLocation);

			if ( aSrcDir.exists() && aSrcDir.isDirectory() )
			{
				// mkdir creates only the last path level, so if the parent of the install path is
				// missing it returns false and each copy then fails with an exception and sets
				// isCopyFailed.
				if ( ( aDestinationDir.exists() && !aDestinationDir.isDirectory() ) || ( !aDestinationDir.exists() ) )
				{
					aDestinationDir.mkdir();
				}

				File aSrcFile = null;
				File aDestinationFile = null;
				String aFileName = null;
				String[] aFileArr = aSrcDir.list();
				for (int i = 0; i < aFileArr.length; i++)
				{
					aFileName = aFileArr[i];
					// The match is a substring test, so any name containing "UpdateLauncher" is
					// left in Temp and never copied.
					if (aFileName.indexOf("UpdateLauncher") != -1)
					{
						log(" Skipped file  " + aFileName);
						continue;
					}
					else if (aFileName.indexOf("Versionfiles") != -1)
                    {
                        log(" Will be copied later " + aFileName);
                        continue;
                    }
					// This loop does not check isCopyFailed, so every other file is attempted even
					// after an earlier failure.
					aSrcFile 			= new File(aSrcDirLocation + aFileSep + aFileName);
					aDestinationFile 	= new File(aDestinationDirLocation + aFileSep + aFileName);
					
					copy(aSrcFile, aDestinationFile);
				}
				
				// Version files go last, and only when all other files are in place
				for (int i = 0; i < aFileArr.length && !isCopyFailed; i++)
                {
                    aFileName = aFileArr[i];
                    if (aFileName.indexOf("Versionfiles") != -1)
                    {
                        aSrcFile 			= new File(aSrcDirLocation + aFileSep + aFileName);
                        aDestinationFile 	= new File(aDestinationDirLocation + aFileSep + aFileName);
                        copy(aSrcFile, aDestinationFile);
                    }
                }
			}

			log(" File Download completed");

			// Cleanup runs even when Temp is absent; listFiles then returns null and the loop is
			// skipped. When a copy failed, Temp is kept so the update is not lost. Only direct
			// children are deleted, so a Temp that still holds a subdirectory is not removed.
			File[] aFiles = aSrcDir.listFiles();
			if (aFiles != null && !isCopyFailed)
			{
				for (File aFile : aFiles)
				{
					aFile.delete();
				}
			}

			// Deleting a directory that still has entries returns false, so after a failed copy
			// Temp stays with its files.
			aSrcDir.delete();

		}
		catch (Exception e)
		{
			isCopyFailed = true;
			log("Exception  " + e.toString());
			if (isDebug && itsWriter != null)
			{
				e.printStackTrace(itsWriter);
			}

		}

		log("Copy files process completed");
	}

	private void copy(File theSrcFile, File theDestFile)
	{
		// Opening the output stream creates or truncates the destination before any byte is read.
		try (BufferedInputStream aInputStream = new BufferedInputStream(new FileInputStream(theSrcFile));
			BufferedOutputStream aOutputStream = new BufferedOutputStream(new FileOutputStream(theDestFile)))
		{
			String aFileLength = theSrcFile.length() + "";
			// The long length goes through a string into an int, so a source file of 2 GiB or more
			// throws NumberFormatException, which is logged and the copy counted as failed.
			int aFileSize = Integer.parseInt(aFileLength);
			// An empty source therefore leaves an empty destination file; it also returns before
			// the "copied" log line.
			if (aFileSize == 0)
			{
				aOutputStream.close();
				aInputStream.close();
				return;
			}

			// The buffer is as large as the whole file, so a 10 MB file uses one 10 MB array; the
			// loop still copies correctly when a read returns fewer bytes.
			byte[] aByte = new byte[aFileSize];
			int aBytesRead = 0;
			while ( (aBytesRead = aInputStream.read(aByte)) != -1 )
			{
				aOutputStream.write(aByte, 0, aBytesRead);
			}

			log("" + theSrcFile.getName() + " copied.");

			aOutputStream.flush();
			aOutputStream.close();
			aInputStream.close();
		}
		catch (Exception e)
		{
			isCopyFailed = true;
			log("Exception  " + e.toString());
			if (itsWriter != null)
			{
				e.printStackTrace(itsWriter);
			}
		}

	}

	private void readInfo()
	{
		try
		{
			String aPath = System.getProperty("user.dir") + System.getProperty("file.separator") + "Data";
			File aFile = new File(aPath);
			// The Data folder is created when absent, although this method only reads from it.
			if (!aFile.exists() || !aFile.isDirectory())
			{
				aFile.mkdir();
			}

			aPath += System.getProperty("file.separator") + "Prod.dat";
			FileInputStream aFIS = new FileInputStream(aPath);
			ObjectInputStream aOIS = new ObjectInputStream(aFIS);

			// Any failure here, such as a missing file or an object that is not a HashMap, falls
			// through to the fallback map below.
			itsHashMap = (HashMap) aOIS.readObject();
			aOIS.close();
			aFIS.close();
		}
		catch (final Exception theExcep)
		{
			itsHashMap = new HashMap();
			itsHashMap.put("apptitle", "Application");
		}

	}

	private void getUserdir()
	{
		// Only systems whose os.name contains "mac" are handled; elsewhere user.dir keeps its
		// value.
		if (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1)
		{
			String aUserHome = System.getProperty("user.home");
			String aInstallPath = "";
			String aFileSep = System.getProperty("file.separator");
			String aPathFileStr = 
				aUserHome 
				+ aFileSep 
				+ "Library" 
				+ aFileSep 
				+ "Caches" 
				+ aFileSep 
				+ "Java Web Start" 
				+ aFileSep  
				+ "Cache" 
				+ aFileSep 
				+ readServerPath() 
				+ aFileSep 
				+ "Path.dat";

			try
			{
				FileReader aReader = new FileReader(aPathFileStr);
				BufferedReader aBReader = new BufferedReader(aReader);
				String aLine = null;
				while ( (aLine = aBReader.readLine()) != null )
				{
					// Each line is split as key=value; for "user.dir=/Apps/Prog" the path
					// "/Apps/Prog" is kept, and a later user.dir line replaces an earlier one.
					StringTokenizer aTokenizer = new StringTokenizer(aLine, "=\n\r");
					// An empty line has no token, so nextToken throws and reading stops with
					// whatever path was found so far.
					String aToken = aTokenizer.nextToken();
					if ( aToken.trim().startsWith("user.dir") )
					{
						aInstallPath = aTokenizer.nextToken().trim();
					}
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// If Path.dat could not be read, or held no user.dir line, user.dir is set to the
			// empty string.
			System.setProperty("user.dir", aInstallPath);
		}
	}

	/**
	 * Uses the same derivation as copyFiles but keeps the "/" separators, giving the cache
	 * subfolder such as "http/host/app".
	 */
	private String readServerPath()
	{
		ClassLoader aClassLoader = this.getClass().getClassLoader();
		String aLocation = aClassLoader.getResource("Cut.gif").getPath();
		aLocation = aLocation.substring(aLocation.indexOf("http"));
		aLocation = aLocation.substring(0, aLocation.lastIndexOf("/"));
		aLocation = aLocation.substring(0, aLocation.lastIndexOf("/"));
		return aLocation;
	}

	/**
	 * Runs once when the class loads, before the constructor builds the frame and dialog, so both
	 * use the system look and feel.
	 */
	static
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initializeWriter()
	{
		try
		{
			String aDebugFile = "Debug.txt";
			// A relative name, resolved against the process's working directory.
			File aFile = new File(aDebugFile);
			if (aFile.exists())
			{
				isDebug = true;
			}

			if (isDebug == true)
			{
				String aFileName = "UpdaterLog.txt";
				// The false flag overwrites the log on each run instead of appending.
				itsWriter = new PrintWriter(new FileWriter (aFileName, false));
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Messages are dropped unless debug mode is on and the writer was opened.
	 */
	public void log(String theMessage)
	{
		if (isDebug && itsWriter != null)
		{
			itsWriter.println(theMessage);
		}
	}

	public static void main(String[] args)
	{
		new Updater(1);

	}
}
