package nxm.sys.test.junit.lib;

import java.io.File;
import java.io.IOException;

import nxm.sys.lib.FileName;
import nxm.sys.lib.Midas;
import nxm.sys.test.junit.NMTestCase;

import org.junit.Test;

public class CoreIOTest extends NMTestCase
{
	/**
	 * Field initializers run after the super constructor returns, so getMidas() is called only
	 * after super(methodName, midas) has run.
	 */
	private Midas M = getMidas();

	public CoreIOTest(String methodName) { this(methodName, null); }
	public CoreIOTest(String methodName, Midas midas)
	{
		super(methodName, midas);
	}

	@Test
	public void testListFiles()
	{
		String tmpDir = System.getProperty("java.io.tmpdir");
		
		// Non-existent files should return an empty array
		String[] listOfFiles = M.io.listFiles(tmpDir, "bogus_file", "txt");
		assertTrue("No files found returns empty array rather than null", listOfFiles != null && listOfFiles.length == 0);

		// Create a temp file in the temp directory and check that it is listed
		try
		{
			// With no directory given, the file goes in java.io.tmpdir, the directory listed here.
			File tempFile = File.createTempFile("hello", ".txt");
			String tempFileName = tempFile.getName();
			// split takes a regex, so the dot is escaped; "hello123.txt" gives "hello123".
			String tempFileNameNoExt = tempFileName.split("\\.")[0];
			
			// check to see if tmpDir includes a trailing slash and remove it if it does
			String tmpDirNoSlash = tmpDir.endsWith("/") ? 
				tmpDir.substring(0, tmpDir.length()-1) : tmpDir;

			// Test for one file that exists. Name without an extension.
			listOfFiles = M.io.listFiles(tmpDirNoSlash, tempFileNameNoExt, "txt");
			// Deleted before the assert so a failing check leaves no file behind.
			tempFile.delete();
			assertTrue("Temp file found when directory has no trailing slash", listOfFiles.length == 1 && listOfFiles[0].equals(tempFileName));
		}
		catch (IOException e)
		{
			fail("Unable to create temp file");
		}
	}
	
	@Test
	public void testListFileNames()
	{
		String tmpDir = System.getProperty("java.io.tmpdir");
		
		try 
		{
			// check to see if tmpDir includes a trailing slash and remove it if it does
			String tmpDirNoSlash = tmpDir.endsWith("/") ? 
				tmpDir.substring(0, tmpDir.length()-1) : tmpDir;
			
			// files whose name begins with "hi_there"
			FileName[] hiFN = M.io.listFileNames(tmpDirNoSlash, (d, n) -> (n.toString().matches("hi_there.*")));
			
			// files whose name begins with "greetings"
			FileName[] greetingsFN = M.io.listFileNames(tmpDirNoSlash, (d, n) -> (n.toString().matches("greetings.*")));
			
			// files whose name ends in "txt"
			FileName[] txtFN = M.io.listFileNames(tmpDirNoSlash, (d, n) -> (n.toString().matches(".*txt")));
			
			// Record how many of each file exist now
			int numHiOrig = hiFN.length;
			int numGreetingsOrig = greetingsFN.length;
			int numTxtOrig = txtFN.length;
			
			// Create some temp files
			File tempFile1 = File.createTempFile("hi_there", ".txt");
			File tempFile2 = File.createTempFile("greetings", ".csv");
			File tempFile3 = File.createTempFile("greetings", ".txt");
			
			hiFN = M.io.listFileNames(tmpDirNoSlash, (d, n) -> (n.toString().matches("hi_there.*")));
			greetingsFN = M.io.listFileNames(tmpDirNoSlash, (d, n) -> (n.toString().matches("greetings.*")));
			txtFN = M.io.listFileNames(tmpDirNoSlash, (d, n) -> (n.toString().matches(".*txt")));
			
			// Calculate diff
			int numHi = hiFN.length - numHiOrig;
			// Counts are deltas because the temp directory may already hold matching files;
			// "greetings" matches the .csv and .txt files, and ".*txt" matches both .txt files, so
			// 2 each.
			int numGreetings = greetingsFN.length - numGreetingsOrig;
			int numTxt = txtFN.length - numTxtOrig;
			
			// Delete temp files
			tempFile1.delete();
			tempFile2.delete();
			tempFile3.delete();

			// Index 0 need not be a new file; every entry already matched the same filter.
			assertTrue("FileNames[] testListFiles test 1", numHi == 1 && hiFN[0].toString().startsWith("hi_there"));
			assertTrue("FileNames[] testListFiles test 2", numGreetings == 2 && greetingsFN[0].toString().startsWith("greetings"));
			assertTrue("FileNames[] testListFiles test 3", numTxt == 2 && txtFN[0].toString().endsWith("txt"));
		}
		catch (IOException e) 
		{
			fail("Unable to create temp file");
		}
	}
}
