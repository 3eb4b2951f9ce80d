/*
 * Runs the setup jar in a child JVM for each case and checks its combined output and exit code.
 * run builds the java command line, and exec launches it with a controlled LOCALAPPDATA and stubs
 * first on PATH, stores the output and returns the exit code. regQuery reuses exec to run
 * stubs/cmd.exe and read back the registry entries a setup run wrote. Each helper overwrites the
 * shared exitCode and output fields, so assertRun only checks the latest call.
 */
package de.galmeto.webui.client.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.galmeto.webui.client.ClientTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the built jar as a user does, in a child process. The Windows runs take the stand-in in
 * stubs/ first on PATH, their own LOCALAPPDATA and os.name "Windows 10"; they need the JVM running
 * the tests to be JDK 21 or newer (see README).
 */
public class SetupRunnerIT {
	/**
	 * Launches the same Java installation that runs the tests.
	 */
	private static final String JAVA = System.getProperty("java.home") + "/bin/java";
	private static final String WINDOWS = "Windows 10";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int exitCode;
	private String output;

	/** Runs the jar with LOCALAPPDATA set to localAppData (none if null) and stubs/ first on PATH. */
	private void run(String osName, File localAppData, String... args) throws Exception {
		// Headless mode lets any GUI code in the child run without a display.
		List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-Djava.awt.headless=true"));
		// A null osName keeps the host's os.name, and an empty string drives the undetected-OS
		// case in onlyWindowsIsSupported.
		if (osName != null) {
			cmd.add("-Dos.name=" + osName);
		}
		// The jar path is relative, so the tests must run from the directory whose target folder
		// holds the built jar.
		cmd.addAll(Arrays.asList("-jar", "target/plannerui-client-setup.jar"));
		cmd.addAll(Arrays.asList(args));
		exitCode = exec(cmd, localAppData);
	}

	private int exec(List<String> cmd, File localAppData) throws IOException, InterruptedException {
		// Merging stderr into stdout puts every message the assertions search into one stream.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		Map<String, String> env = pb.environment();
		// Removing any inherited value makes a null localAppData mean the variable is absent,
		// which failuresEndWithTheirExitCodes expects to end with exit code 3.
		env.remove("LOCALAPPDATA");
		if (localAppData != null) {
			env.put("LOCALAPPDATA", localAppData.getPath());
		}
		env.put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + env.get("PATH"));
		Process process = pb.start();
		// The whole output is read before waitFor, so the child cannot block on a full pipe.
		output = ClientTools.getAsString(process.getInputStream());
		return process.waitFor();
	}

	private void regQuery(File localAppData, String key) throws Exception {
		// Runs the stub cmd.exe with the same LOCALAPPDATA, so it sees the registry state the
		// setup left under that folder.
		exitCode = exec(Arrays.asList("stubs/cmd.exe", "/c", "REG", "QUERY", "\"" + key + "\""), localAppData);
	}

	private void assertRun(int expectedExitCode, String expectedOutput) {
		// Output is the failure message, so a failing assertion shows what the child printed.
		assertTrue(output, output.contains(expectedOutput));
		assertEquals(output, expectedExitCode, exitCode);
	}

	@Test
	public void versionIsPrinted() throws Exception {
		run(null, null, "-version");
		assertEquals("1.0.1\n", output);
		assertEquals(0, exitCode);
	}

	@Test
	public void usageOnHelpAndOnMissingProductCode() throws Exception {
		run(null, null, "-?");
		assertRun(0, "arguments: <product code> [-nogui]");
		// With no arguments, the missing-argument error comes with the usage text and exit code 2.
		run(null, null);
		assertRun(2, "Missing argument: product code is required!");
		assertTrue(output, output.contains("arguments: <product code> [-nogui]"));
	}

	@Test
	public void productCodeSelectsFolderOrIsRejected() throws Exception {
		File localAppData = tmp.newFolder();
		run(WINDOWS, localAppData, "SPL", "-updatelauncher", "-nogui");
		assertRun(0, "Client setup successful");
		// Product code SPL maps to folder abassp, so the folder name is not just the lower-case
		// code.
		assertTrue(new File(localAppData, "Abas/PlannerUI/abassp/launcher/PlannerUI.exe").isFile());

		run(WINDOWS, localAppData, "XYZ", "-nogui");
		assertRun(2, "Application not found: XYZ");
	}

	@Test
	public void onlyWindowsIsSupported() throws Exception {
		run(null, null, "APS", "-nogui");
		// Without an os.name override the child reports the host's value, so this expects a Linux
		// host.
		assertRun(11, "Operating system is not supported: Linux");
		run("", null, "APS", "-nogui");
		assertRun(10, "Could not detect operating system");
	}

	@Test
	public void clientSetupExtractsLauncherAndRegistersProtocol() throws Exception {
		File localAppData = tmp.newFolder();
		String key = "HKEY_CURRENT_USER/Software/Classes/abasaps";
		String launcher = new File(localAppData, "Abas/PlannerUI/abasaps/launcher/PlannerUI.exe").getPath();

		run(WINDOWS, localAppData, "APS", "-nogui");
		assertRun(0, "Client setup successful");
		assertTrue(ClientTools.getAsString(new File(launcher)).startsWith("Stand-in for the PlannerUI launcher"));

		regQuery(localAppData, key);
		assertRun(0, "(Default)    REG_SZ    URL:abasaps Protocol");
		assertTrue(output, output.contains("    URL Protocol    REG_SZ    "));
		regQuery(localAppData, key + "/shell/open/command");
		assertRun(0, "(Default)    REG_SZ    \"" + launcher + "\" \"%1\"");

		// A second run against the same folder finds the launcher and registry entries present and
		// still exits with 0.
		run(WINDOWS, localAppData, "APS", "-nogui");
		assertRun(0, "Ok, target directory already exists!");
		assertTrue(output, output.contains("Ok, registry entries already exist!"));
	}

	@Test
	public void updateLauncherOnlyExtractsTheLauncher() throws Exception {
		File localAppData = tmp.newFolder();
		run(WINDOWS, localAppData, "PM", "-updatelauncher", "-nogui");
		assertRun(0, "Client setup successful");
		assertTrue(new File(localAppData, "Abas/PlannerUI/abaspm/launcher/PlannerUI.exe").isFile());
		assertFalse(output, output.contains("REG ADD"));
		assertFalse(new File(localAppData, "registry.txt").exists());
	}

	@Test
	public void failuresEndWithTheirExitCodes() throws Exception {
		run(WINDOWS, null, "APS", "-nogui");
		assertRun(3, "LOCALAPPDATA");

		// a registry that can be neither written nor read: the entries do not read back
		File localAppData = tmp.newFolder();
		// A directory named registry.txt takes the place of the registry file, so the setup exits
		// with 1.
		assertTrue(new File(localAppData, "registry.txt").mkdir());
		run(WINDOWS, localAppData, "APS", "-nogui");
		assertRun(1, "Could not create registry entries!");
	}

	@Test
	public void consoleIsIgnoredWithoutGui() throws Exception {
		// With -nogui, -console only draws a warning, and XYZ then fails as an unknown product
		// with exit code 2.
		run(null, null, "XYZ", "-console", "-nogui");
		assertRun(2, "ignoring option -console (not applicable with option -nogui)");
	}
}
