/*
 * Command-line entry point of the client setup. The constructor parses the arguments, and
 * -version, -help or a missing product code end the JVM at once. The first argument is mapped to a
 * protocol and a directory name. processSetup checks that the OS name starts with "win", then runs
 * either the full Windows setup or only a launcher refresh. Each outcome becomes one of the RS_
 * exit codes, which main passes to System.exit. Messages go to stdout and stderr, and also to
 * dialogs unless -nogui is given.
 */
package de.galmeto.webui.client.setup;

import de.galmeto.webui.client.ClientTools;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SetupRunner {
	public static final String SETUP_VERSION = "1.0.1";

	/**
	 * These are the process exit codes: 0 is success, and each other value names the check that
	 * failed.
	 */
	private static final int RS_SUCCESS = 0;
	private static final int RS_ERR_DEFAULT = 1;
	private static final int RS_ERR_APP_NOT_FOUND = 2;
	private static final int RS_ERR_SETUP_INCOMPLETE = 3;

	private static final int RS_ERR_OS_NOT_FOUND = 10;
	private static final int RS_ERR_OS_NOT_SUPPORTED = 11;

	private String app = "";

	private String protocol = null; // e.g.: abasaps
	private String productDirName = null; // e.g.: abasaps

	private boolean gui = true;
	/**
	 * With -console and gui, the JVM is left running at the end so the console window stays open.
	 */
	private boolean showConsole = false;
	private boolean updateLauncher = false;

	public SetupRunner(String[] args) {
		processArguments(args);
	}

	private void processArguments(String[] args) {
		if (args == null) {
			System.err.println("args can not be NULL!");
			System.exit(RS_ERR_DEFAULT);
		}

		if (args.length > 0) {
			// optional flags
			for (String arg : args) {
				if (arg.equals("-nogui")) {
					setGui(false);
				}

				if (arg.equals("-console")) {
					showConsole = true;
				}

				if (arg.equals("-updatelauncher")) {
					this.updateLauncher = true;
				}

				if (arg.equals("-version")) {
					System.out.println(SETUP_VERSION);
					System.exit(RS_SUCCESS);
				}

				if (arg.equals("-help") || arg.equals("-?")) {
					usage();
					System.exit(RS_SUCCESS);
				}
			}

			if (showConsole) {
				if (isGui()) { // the console window is only shown with gui
					// createConsole redirects System.out and System.err, so from here on output
					// goes to the window; anything printed earlier stays on the original console.
					ClientTools.createConsole("PlannerUI client setup - version: " + SETUP_VERSION);
				} else {
					showConsole = false;
					System.out.println("ignoring option -console (not applicable with option -nogui)");
				}
			}

			// product code
			app = args[0];
		} else {
			System.err.println("Missing argument: product code is required!");
			usage();
			System.exit(RS_ERR_APP_NOT_FOUND);
		}
	}

	/**
	 * determine the product's directory name and required protocol
	 * 
	 * @param product
	 * @return true if the product code is known
	 */
	private boolean detectProduct(String product) {
		if (product == null) {
			return false;
		}

		// The four APS variants share one protocol and directory. Codes are case-sensitive, so
		// "pm" is not recognized.
		if (product.equals("APS") || product.equals("APSBASIC") || product.equals("APSADVANCED") || product.equals("APSPROFESSIONAL")) { // ABAS
			// APS
			protocol = "abasaps";
			productDirName = "abasaps";
			return true;
		} else if (product.equals("PM")) {
			protocol = "abaspm";
			productDirName = "abaspm";
			return true;
		} else if (product.equals("SPL")) {
			protocol = "abassp";
			productDirName = "abassp";
			return true;
		}

		return false;
	}

	public boolean isGui() {
		return gui;
	}

	public void setGui(boolean gui) {
		this.gui = gui;
	}

	private static void usage() {
		System.out.println();
		System.out.println("arguments: <product code> [-nogui]");
		System.out.println("                product code is one of the following:");
		System.out.println("                    APS (APSBASIC, APSADVANCED, APSPROFESSIONAL)   for abas APS");
		System.out.println("                    PM                                             for abas PM");
		System.out.println("                    SPL                                            for abas Serviceplanner");
		System.out.println();
		System.out.println("                optional: -nogui    Do not show graphical dialogs in installation");
		System.out.println("         ----------------------------------------------------------------------------");
		System.out.println("           -version    Print version and exit");
		System.out.println("           -help       Show this page");
	}

	private int processSetup() {
		// This starts as RS_ERR_DEFAULT, so a setup or update that returns false without throwing
		// ends with code 1.
		int returnState = RS_ERR_DEFAULT;

		if (detectProduct(app)) {
			String os = System.getProperty("os.name");

			if (os != null && !os.isEmpty()) {
				os = os.trim().toLowerCase();

				// os.name is trimmed and lower-cased before the prefix test: "Windows 10" becomes
				// "windows 10" and passes, while "Linux" leads to RS_ERR_OS_NOT_SUPPORTED.
				if (os.startsWith("win")) {
					try {
						PlannerUIClientSetupWin clientSetupWin = new PlannerUIClientSetupWin(protocol, productDirName);
						if (!updateLauncher) {
							boolean setupOk = clientSetupWin.processSetup(isGui());

							if (setupOk) {
								returnState = RS_SUCCESS;
							}
						} else {
							boolean updateOk = updateLauncher(clientSetupWin);

							if (updateOk) {
								returnState = RS_SUCCESS;
							}
						}
					} catch (Exception e) {
						// Any exception here, such as a FileNotFoundException for a missing
						// LOCALAPPDATA or an IOException rethrown by copyLauncher, maps to
						// RS_ERR_SETUP_INCOMPLETE.
						showErrorMessage("Client setup incomplete: ", e);
						returnState = RS_ERR_SETUP_INCOMPLETE;
					}
				} else {
					String msg = "Operating system is not supported: " + System.getProperty("os.name");
					System.err.println(msg);

					if (isGui()) {
						JOptionPane.showMessageDialog(null, msg, "error", JOptionPane.ERROR_MESSAGE);
					}

					returnState = RS_ERR_OS_NOT_SUPPORTED;
				}
			} else {
				String msg = "Could not detect operating system: " + os;
				System.err.println(msg);

				if (isGui()) {
					JOptionPane.showMessageDialog(null, msg, "error", JOptionPane.ERROR_MESSAGE);
				}

				returnState = RS_ERR_OS_NOT_FOUND;
			}
		} else {
			String msg = "Application not found: " + app;
			System.err.println(msg);

			if (isGui()) {
				JOptionPane.showMessageDialog(null, msg, "error", JOptionPane.ERROR_MESSAGE);
			}

			returnState = RS_ERR_APP_NOT_FOUND;
		}

		return returnState;
	}

	/**
	 * e must be non-null here. With gui, the dialog shows msg followed by the exception message
	 * and every stack frame.
	 */
	private void showErrorMessage(String msg, Exception e) {
		System.err.println(msg);
		e.printStackTrace();

		if (isGui()) {
			msg += e.getMessage() + "\n\n";

			for (StackTraceElement elem : e.getStackTrace()) {
				msg += elem.toString() + "\n";
			}

			JTextArea textArea = new JTextArea(msg);

			textArea.setRows(10);

			JScrollPane scrollPane = new JScrollPane(textArea);

			JOptionPane.showMessageDialog(null, scrollPane, "error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Only the launcher archive is extracted again; unzip creates the directory if needed, and the
	 * registry is not touched.
	 */
	private boolean updateLauncher(PlannerUIClientSetupWin clientSetupWin) throws IOException, URISyntaxException {
		return clientSetupWin.copyLauncher(isGui());
	}

	public static void main(String[] args) {
		SetupRunner setup = new SetupRunner(args);
		int state = setup.processSetup();

		if (state == RS_SUCCESS) {
			System.out.println("Client setup successful");

			// The success dialog is skipped in headless environments, where Swing cannot show
			// dialogs.
			if (setup.isGui() && !GraphicsEnvironment.isHeadless()) {
				JLabel label = new JLabel("<html><h3>Setup successful!</h3>.. your computer is now ready to start applications from abas web UI</html>");
				
				JOptionPane.showMessageDialog(null,
						label,
						"UI Client Setup - " + setup.app, JOptionPane.INFORMATION_MESSAGE);
			}
		}

		// While the console window is open the JVM keeps running, and closing the window exits
		// through EXIT_ON_CLOSE with status 0, so state is not used as the exit code.
		if (!setup.showConsole) {
			System.exit(state);
		}
	}
}
