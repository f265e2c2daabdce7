/*
 * Runs Main end to end as a separate java process and checks the files it writes, its standard
 * output and its exit code. Each test puts a properties file under a temporary home folder, plus
 * templates and an autoconfig.properties mapping under a work folder, then calls run and reads
 * results back from work.
 */
package autoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs Main in a child JVM, in a temporary working folder with a temporary home, as a user would. */
public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by run once the child process ends, so it only holds the current test's exit code after
	 * run returns.
	 */
	private int exitCode;

	private void write(String path, String text) throws Exception {
		Path p = tmp.getRoot().toPath().resolve(path);
		Files.createDirectories(p.getParent());
		Files.writeString(p, text);
	}

	private String read(String path) throws Exception {
		return Files.readString(tmp.getRoot().toPath().resolve("work/" + path));
	}

	private boolean exists(String path) {
		return new File(tmp.getRoot(), "work/" + path).exists();
	}

	/**
	 * Uses the running JVM's java binary and class path, points user.home at the temporary home,
	 * and appends args after the main class name. Standard error is discarded, and standard output
	 * is read to the end before waitFor.
	 */
	private String run(String... args) throws Exception {
		String[] cmd = new String[5 + args.length];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "-Duser.home=" + new File(tmp.getRoot(), "home");
		cmd[4] = "autoconfig.Main";
		System.arraycopy(args, 0, cmd, 5, args.length);
		Process p = new ProcessBuilder(cmd).directory(new File(tmp.getRoot(), "work"))
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(p.getInputStream().readAllBytes());
		exitCode = p.waitFor();
		return out;
	}

	@Test
	public void mergesEachTemplateWithHomeProperties() throws Exception {
		write("home/goldroom.properties", "db.url=jdbc:h2:mem\nname=gold\n");
		// The expected output shows the property db.url reaching the template as $db_url.
		write("work/a.vm", "url=$db_url");
		write("work/b.vm", "name=$name");
		// Keys are template names and values are output paths relative to work; the missing
		// out/conf folders are created.
		write("work/autoconfig.properties", "a.vm=out/conf/a.txt\nb.vm=b.txt\n");
		String out = run();
		assertEquals(0, exitCode);
		assertEquals("url=jdbc:h2:mem", read("out/conf/a.txt"));
		assertEquals("name=gold", read("b.txt"));
		assertTrue(out, out.contains("Generate File: 'a.vm' -> 'out/conf/a.txt'"));
		assertTrue(out, out.contains("Generate File: 'b.vm' -> 'b.txt'"));
	}

	@Test
	public void argumentNamesAnotherPropertiesFileInHome() throws Exception {
		write("home/goldroom.properties", "name=gold\n");
		write("home/staging.properties", "name=staging\n");
		write("work/a.vm", "name=$name");
		write("work/autoconfig.properties", "a.vm=a.txt\n");
		// The argument replaces goldroom.properties as the name of the file read from home.
		run("staging.properties");
		assertEquals("name=staging", read("a.txt"));
	}

	@Test
	public void skippedLinesAndFailedTemplatesWriteNothingButTheRestRuns() throws Exception {
		write("home/goldroom.properties", "name=gold\n");
		write("work/bad.vm", "#if(");
		write("work/blank.vm", "  \n");
		write("work/ok.vm", "name=$name");
		// The mapping holds an empty line, a line without '=', an absent template, a template that
		// fails to parse and a blank template. None of these writes an output file, yet the run
		// still exits with 0.
		write("work/autoconfig.properties",
				"\nno-equals-sign\nmissing.vm=m.txt\nbad.vm=bad.txt\nblank.vm=blank.txt\nok.vm=ok.txt\n");
		String out = run();
		assertEquals(0, exitCode);
		assertFalse(exists("m.txt") || exists("bad.txt") || exists("blank.txt"));
		assertEquals("name=gold", read("ok.txt"));
		assertTrue(out, out.contains("Unable to find resource 'missing.vm'"));
		assertTrue(out, out.contains("ParseErrorException"));
	}

	@Test
	public void missingPropertiesFileFailsTheRun() throws Exception {
		write("home/goldroom.properties", "name=gold\n");
		write("work/a.vm", "name=$name");
		write("work/autoconfig.properties", "a.vm=a.txt\n");
		// staging.properties does not exist in home, so the run must fail before writing anything.
		run("staging.properties");
		assertNotEquals(0, exitCode);
		assertFalse(exists("a.txt"));
	}
}
