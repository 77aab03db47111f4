/*
 * Decides whether a downloaded XML file looks like an issue or a journal by reading its first
 * lines and searching for the root tag's opening text, not by checking against a schema.
 * ValidateIssue and ValidateJournal each pass their tag to SimpleValidate, which opens the file
 * through OpenFileInputStream and returns false if the file cannot be opened or read.
 */
package com.norbera.common.Journal;

import com.norbera.common.Utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// Basic validation, checks the first lines of the file for the expected root tag
public class XsdValidation
{
	static boolean ValidateIssue(String path)
	{
		LogUtil.i("XsdValidation", "Attempting to validate Issue"+path);
		return SimpleValidate(path,"<issue");
	}

	static boolean ValidateJournal(String path)
	{
		LogUtil.i("XsdValidation", "Attempting to validate Journal"+path);
		return SimpleValidate(path,"<journal");
	}

	/**
	 * Only the first four lines are kept, so a tag that starts on line five, for example after a
	 * long comment, makes the result false.
	 */
	static boolean SimpleValidate(String path, String valid)
	{
		StringBuilder total = new StringBuilder();
		try
		{

			// see if file readable
			InputStream in = OpenFileInputStream(path);
			// If the stream is null, total stays empty, the tag search fails and the method
			// returns false.
			if(in != null)
			{
				// Closing the reader also closes the buffered file stream beneath it.
				try (BufferedReader r = new BufferedReader(new InputStreamReader(in)))
				{
				String line;
				int count = 0;
				while ((line = r.readLine()) != null && count < 4)
				{
					total.append(line).append("\n");
			    count++;
				}
				}
			}
		 	else
		 	{
		 		LogUtil.e("XsdValidation", "Unable to open file: "+path);
		 	}

			if (total.indexOf(valid) >= 0)
			{
				LogUtil.i("XsdValidation", "Xml is valid: "+path);
				return true;
			}
		}
		catch (IOException e)
		{
			LogUtil.e("XsdValidation", "Unable to get: "+path);
		}

		LogUtil.e("XsdValidation", "Xml is invalid: "+path);
		return false;
	}
	/**
	 * Returns null if the path is not a regular file or if opening it throws, so callers must
	 * check for null; the caller owns and closes the stream.
	 */
	public static InputStream OpenFileInputStream( String strFile)
	{
		InputStream bis = null;
		File f = new File( strFile );
		if (f.isFile())
		{
			// open an InputStream to read the file
			final int IO_BUFFER_SIZE = 1024;
			try
			{
				LogUtil.i("ManifestItem","OpenFileInputStream: " + strFile);
				FileInputStream fis = new FileInputStream( strFile);
				// create a buffered input stream
				bis = new BufferedInputStream( fis, IO_BUFFER_SIZE);
			}
			catch (FileNotFoundException e)
			{
				LogUtil.e("ManifestItem","FileNotFoundException: "+e.getLocalizedMessage());
			}
			catch (IllegalArgumentException e)
			{
				LogUtil.e("ManifestItem","IllegalArgumentException: "+e.getLocalizedMessage());
			}
			catch (Exception e)
			{
				LogUtil.e("ManifestItem","Exception: "+e.getLocalizedMessage());
			}
		}

		return bis;
	}
}
