package com.sap.rnz.versioncontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CVS driver hands each request on to the cvs program (Debian package
 * "cvs"), here against a local repository made with "cvs init".
 */
public class CvsDriverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String run(File dir, String... cmd) throws Exception
	{
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		assertEquals(out.toString(), 0, p.waitFor());
		return out.toString();
	}

	private static void write(File f, String text) throws Exception
	{
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(text.getBytes("UTF-8"));
		fos.close();
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** A request with one file descriptor, as ClientEnvironment and the import wizard build them. */
	private static VCRequest request(String command, String filename, String data)
	{
		VCRequest req = new VCRequest();
		req.id = "reqid";
		req.command = command;
		VCFileDescriptor descr = new VCFileDescriptor();
		descr.filename = filename;
		descr.data = data;
		req.filelist.add(descr);
		return req;
	}

	private static VersionControlDriver driver(String root, File workDir)
	{
		VersionControlDriver vcd = new VersionControlDriver("CVS");
		vcd.setWorkDir(workDir.getPath());
		vcd.setConnectionString(root);
		return vcd;
	}

	private static void execute(String root, File workDir, VCRequest req) throws VersionControlException
	{
		driver(root, workDir).execute(req);
	}

	@Test
	public void committedVersionIsWhatTheNextCheckoutReturns() throws Exception
	{
		File repository = tmp.newFolder("repository");
		String root = ":local:" + repository.getPath();
		run(tmp.getRoot(), "cvs", "-d", root, "init");
		// the client folder of a system in the repository
		new File(repository, "hrp/800").mkdirs();

		// check out the client folder, add a rule and commit it
		execute(root, tmp.getRoot(), request("checkout", "hrp/800", "work"));
		File work = new File(tmp.getRoot(), "work");
		write(new File(work, "ZR01.java"), "rule ZR01 v1\n");
		execute(root, work, request("add", "ZR01.java", "."));
		execute(root, work, request("submit", "ZR01.java", "."));

		// change and commit again
		write(new File(work, "ZR01.java"), "rule ZR01 v2\n");
		execute(root, work, request("submit", "ZR01.java", "."));

		// a second checkout elsewhere, asked for in VCXML, gets the last committed version
		driver(root, tmp.getRoot()).execute(FileDriverTest.request("checkout", "hrp/800", null, "other"));
		assertEquals("rule ZR01 v2\n", read(new File(tmp.getRoot(), "other/ZR01.java")));
	}

	@Test
	public void failedCvsCommandEndsInTheDriversError() throws Exception
	{
		// VCTest's request, against a repository that does not exist
		String root = ":local:" + new File(tmp.getRoot(), "no-repository").getPath();
		try {
			execute(root, tmp.getRoot(), request("checkout", "dev/rvc/help", "help"));
			fail("checkout from a missing repository must fail");
		} catch (VersionControlException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no-repository"));
		}
	}
}
