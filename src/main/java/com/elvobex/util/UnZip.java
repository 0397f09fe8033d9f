/*
 * Extracts zip entries from a stream into destDir, opening sourceFile when no stream was given.
 * Each entry goes through extractEntry, which applies the optional regex filter and the case
 * conversion of output names. It rejects any path that resolves outside the target directory,
 * creates the needed directories and sets each file's time from its entry. extractFiltered also
 * skips XML entries whose base name maps to TRUE. The setters must be called before extracting,
 * and both extract methods close the stream, so an instance extracts only once.
 */
package com.elvobex.util;

import android.util.Log;

import com.elvobex.log.TaggedLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZip
{
	private static final TaggedLogger log			= TaggedLogger.forTag("UnZip");
	/**
	 * One static size shared by the input buffer, the output buffer and the copy array.
	 */
	private static int bufferSize					= 8192;
	
	public enum EntryCase
	{
		Original,
		Upper,
		Lower
	}
	
	/**
	 * Original keeps names as stored; Upper or Lower converts output file names only, never
	 * directory entries.
	 */
	private EntryCase entryCase				= EntryCase.Original;
	private boolean applyCaseToAll			= true;
	/**
	 * Null means every entry is extracted.
	 */
	private Pattern entryPattern;
	
	InputStream inputStream;
	String destDir;
	File sourceFile;
	
	public UnZip(InputStream inputStream, String destDir)
	{
		this.inputStream	= inputStream;
		this.destDir		= destDir;
	}
	
	
	private boolean createDir(File dir)
	{
		if(log.isLoggable(Log.DEBUG))
			log.debug("createDir: create " + dir.getAbsolutePath());
		
		// mkdirs returns false when the directory already exists or cannot be made; callers ignore
		// the result and fail later on opening the file.
		return dir.mkdirs();
	}

	// Guards against entry names that would resolve outside the target directory.
	private static boolean isInsideDir(File file, String dir) throws IOException
	{
		// The trailing separator stops "/out" from prefix-matching "/outside/x"; canonical paths
		// resolve "..", so "../a" is rejected.
		String dirPath		= new File(dir).getCanonicalPath() + File.separator;
		return (file.getCanonicalPath() + File.separator).startsWith(dirPath);
	}

	/**
	 * Reads entries until getNextEntry returns null; an IOException prints a trace and stops,
	 * skipping the rest without telling the caller.
	 */
	private void extractAll(ZipInputStream str)
	{
			ZipEntry entry	= null;

			boolean cont	= true;
			boolean close	= false;

			while(cont)
			{
				try
				{
					entry	= str.getNextEntry();
                    if(entry != null)
					{
						extractEntry(str, entry, destDir);
						close	= false;
					}
					else
						close	= true;

					cont	= !close;
				}
				catch(IOException e)
				{
					e.printStackTrace();
					cont	= false;
				}
			}
	}
	
	private void extractEntry(ZipInputStream zin, ZipEntry entry, String outDir) throws IOException
	{
		// matches() needs the whole name to match, so ".*\.xml" accepts "a/b.xml" but not
		// "b.xml.bak".
		if(entryPattern != null && !entryPattern.matcher(entry.getName()).matches())
			return;
		
		if(entry.isDirectory())
		{
			if(log.isLoggable(Log.DEBUG))
				log.debug("unzipEntry: create dir " + entry.getName() + " in " + outDir);
			
			File dir			= new File(outDir, entry.getName());
			if(!isInsideDir(dir, outDir))
				return;

			createDir(dir);
			return;
		}
		
		String outName		= entry.getName();
		// With applyCaseToAll false, "dir/File.txt" keeps its case while a top-level "File.txt" is
		// converted.
		if(applyCaseToAll || !outName.contains("/"))
		{
			if(entryCase == EntryCase.Upper)
				outName	= outName.toUpperCase();
			else if(entryCase == EntryCase.Lower)
				outName	= outName.toLowerCase();
		}
		
		File outFile			= new File(outDir, outName);
		// Checked on the final, case-converted name, since that is the path actually written.
		if(!isInsideDir(outFile, outDir))
			return;
		
		// Archives without directory entries still need the parent made before the file is opened.
		if(!outFile.getParentFile().exists())
			createDir(outFile.getParentFile());
		
		if(log.isLoggable(Log.DEBUG))
			log.debug("unzipEntry: Extracting: " +  outName);

		// The wrapper around zin is never closed, because closing it would close the zip stream
		// and lose the remaining entries; reads end with -1 at the end of the current entry.
		BufferedInputStream in		= new BufferedInputStream(zin, bufferSize);
		BufferedOutputStream out	= new BufferedOutputStream(new FileOutputStream(outFile), bufferSize);
		try
		{
			byte [] buffer			= new byte [bufferSize];
			int read				= 0;

			while ((read = in.read(buffer, 0, bufferSize)) != -1)
				out.write(buffer, 0, read);
		}
		finally
		{
			out.close();
		}

		outFile.setLastModified(entry.getTime());
	}
	
	public void extract() throws FileNotFoundException
	{
		if(log.isLoggable(Log.DEBUG))
			log.debug("process: Stream to " + destDir);
		
		ZipInputStream zis		= null;
		try
		{

			// Falls back to sourceFile; a missing file throws FileNotFoundException to the caller.
			if(inputStream == null)
				inputStream	= new FileInputStream(sourceFile);
		
			zis					= new ZipInputStream(inputStream);

			extractAll(zis);
		}
		finally
		{
			if(zis != null)
			{
				try
				{
					zis.close();
				}
				catch(Throwable t)
				{
					// we did our best.
				}
			}
			
			// Close failures are swallowed, leaving inputStream spent for this instance.
			try
			{
				if(inputStream != null)
					inputStream.close();
			}
			catch(Throwable t)
			{
				// we did our best.
			}
		}
	}
	
	public void extractFiltered(Map<String, Boolean> quickListMap) throws IOException
	{
		if(log.isLoggable(Log.DEBUG))
			log.debug("process: Stream to " + destDir);

		ZipInputStream zis		= null;
		try
		{
			if(inputStream == null)
				inputStream	= new FileInputStream(sourceFile);

			zis					= new ZipInputStream(inputStream);
			ZipEntry entry		= null;

			boolean cont		= true;
			boolean close		= false;
			
			if(quickListMap != null)
			{
				if(log.isLoggable(Log.DEBUG))
					log.debug("process: quickListMap NOT NULL");

				// Unlike extractAll, IOExceptions from reading entries propagate to the caller
				// here.
				while(cont)
				{
					entry			= zis.getNextEntry();
					if(entry != null)
					{
						String fileName	= entry.getName();
						// Matches ".XML" anywhere in the upper-cased name, so "a.xml.bak" is
						// treated as XML too.
						if(fileName.toUpperCase().contains(".XML"))
						{
							// Keeps only the base name: "lists/Foo.xml" gives "Foo.xml"; with no
							// separator, slash is -1 and substring(0) keeps the whole name.
							int slash		= fileName.lastIndexOf("/");
							if(slash < 0)
								slash	= fileName.lastIndexOf("\\");

							fileName	= fileName.substring(slash + 1);
							
							// The lookup is case-sensitive; only TRUE skips the entry, and
							// getNextEntry then moves past its unread data.
							Boolean active		= quickListMap.get(fileName);
							if(active == null)
							{
								// Entries missing from the map are extracted as well.
								extractEntry(zis, entry, destDir);
							}
							else if(!active)
							{
								extractEntry(zis, entry, destDir);
							}
						}
						else
						{
							extractEntry(zis, entry, destDir);
						}
						close	= false;
						
					}
					else
						close	= true;
	
					cont	= !close;
				}
			}
			else
			{
				if(log.isLoggable(Log.DEBUG))
					log.debug("process: quickListMap == NULL");

				while(cont)
				{
					entry	= zis.getNextEntry();
					if(entry != null)
					{
						extractEntry(zis, entry, destDir);
						close	= false;
					}
					else
						close	= true;

					cont	= !close;
				}
			}
		}
		finally
		{
			if(zis != null)
			{
				try
				{
					zis.close();
				}
				catch(Throwable t)
				{
					// we did our best.
				}
			}
		
			try
			{
				if(inputStream != null)
					inputStream.close();
			}
			catch(Throwable t)
			{
				// we did our best.
			}
		}
	}
	
	public void setEntryCase(EntryCase _entryCase)
	{
		entryCase	= _entryCase;
	}
	
	public void setApplyCaseToAll(boolean applyCaseToAll)
	{
		this.applyCaseToAll		= applyCaseToAll;
	}
	
	public void setFilter(String filter)
	{
		// Compiled at once, so an invalid expression throws here rather than during extraction.
		entryPattern			= Pattern.compile(filter);
	}
}
