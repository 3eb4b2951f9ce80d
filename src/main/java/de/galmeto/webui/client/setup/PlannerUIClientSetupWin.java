/*
 * Installs a per-user launcher for a custom URL protocol on Windows. The constructor reads the
 * LOCALAPPDATA environment variable and derives the launcher directory and executable path from
 * it, and every later step depends on those fields. processSetup creates the launcher directory,
 * unpacks a launcher.zip entry from the jar this class was loaded from, and writes
 * HKEY_CURRENT_USER registry keys with the REG command. Those keys make opening a link with the
 * protocol run the executable with the link as its argument. Registry state is checked by querying
 * it back and searching the text output.
 */
package de.galmeto.webui.client.setup;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class PlannerUIClientSetupWin {
/**
 * fs joins both file paths and registry key paths, and on Windows it yields the backslash that REG
 * expects.
 */
private static final String fs 										= System.getProperty("file.separator");
private static final String REGISTRY_BASE_PATH 			= "HKEY_CURRENT_USER";
private static final String REGISTRY_SUB_PATH 			= "Software" + fs + "Classes";
private static final String ENV_LOCALAPPDATA			= "LOCALAPPDATA";
private static final String PLANNERUI_REL_DIR			= "Abas" + fs + "PlannerUI"; //relative to LOCALAPPDATA!
private static final String PLANNERUI_BIN				= "PlannerUI.exe";

private String localBaseDir 	= null;			//value of the LOCALAPPDATA environment variable
private String regUrlDescription   = null;  //registry entry part
private String regUrlProtocolName  = null;  //registry entry part
private String pathToBinary        = null;   //registry entry part

private String protocol         = null;  //URL protocol to register
private String productDirName       = null;  //product directory name


public PlannerUIClientSetupWin(String protocol, String productDirName) throws FileNotFoundException {
    if(protocol == null) throw new IllegalArgumentException("Protocol is NULL");
    if(productDirName == null) throw new IllegalArgumentException("Product directory name is NULL");

    this.protocol = protocol; this.productDirName = productDirName;
    // initialize must run after both fields are set, because the registry description and the
    // binary path are built from protocol and productDirName.
    initialize();
}

private void initialize() throws FileNotFoundException {
    Map<String, String> sysEnv = System.getenv();
    localBaseDir = sysEnv.get(ENV_LOCALAPPDATA);

    // A missing variable aborts construction, so any instance has a non-null localBaseDir.
    if(localBaseDir == null) {
        throw new FileNotFoundException("Failed to localize local app data directory for the current user from environment variable: " + ENV_LOCALAPPDATA);
    }

    System.out.println("\nChecking directory ...");

    // For protocol abaspm this gives "URL:abaspm Protocol", and the same text is later searched
    // for in the REG QUERY output to tell whether the entries exist.
    regUrlDescription = "URL:" + getProtocol() + " Protocol";
    regUrlProtocolName = "URL Protocol";
    // The path is LOCALAPPDATA, then PLANNERUI_REL_DIR, then the product directory, then
    // "launcher", then PLANNERUI_BIN, each joined with fs.
    pathToBinary = getLocalProductLauncherDir() + fs + PLANNERUI_BIN;
}

public String getProtocol() {
    return protocol;
}

public String getProductDir() {
    return productDirName;
}

/*
 private methods
 */

private String getLocalBaseDir() {
    return localBaseDir;
}

private String getLocalPlannerUIDir() {
    return getLocalBaseDir() + fs + PLANNERUI_REL_DIR;
}

private String getLocalProductLauncherDir() {
    return getLocalPlannerUIDir() + fs + getProductDir() + fs + "launcher";
}

/**
 * The message and any stack trace always go to stderr. Only with gui does a modal dialog appear,
 * and it appends the exception message and each stack frame to msg in a scrollable 10-row text
 * area.
 */
private void showErrorMessage(String msg, boolean gui, Exception e) {
    System.err.println(msg);

    if (e != null) {
        e.printStackTrace();
    }

    if (gui) {
        if (e != null) {
            msg += e.getMessage() + "\n\n";

            for (StackTraceElement elem : e.getStackTrace()) {
                msg += elem.toString() + "\n";
            }
        }

        JTextArea textArea = new JTextArea(msg);

        textArea.setRows(10);

        JScrollPane scrollPane = new JScrollPane(textArea);

        JOptionPane.showMessageDialog(null, scrollPane, "error", JOptionPane.ERROR_MESSAGE);
    }
}


/**
 * All three steps run in order even when an earlier one fails, because each result is stored
 * before the results are combined; only an IOException thrown by copyLauncher stops the sequence.
 */
public boolean processSetup(boolean gui) throws IOException, URISyntaxException {

    boolean setupDirOk = setupDirectories(gui);
    boolean copyLauncherOk = copyLauncher(gui);
    boolean setupProtocolOk = registerProtocol(gui);

    if (setupDirOk && setupProtocolOk && copyLauncherOk) {
        return true;
    } else {
        return false;
    }
}

    private boolean setupDirectories(boolean gui) {
         // localBaseDir is non-null after construction, but an empty LOCALAPPDATA value passes
         // initialize and is caught here.
         if(getLocalBaseDir() == null || getLocalBaseDir().isEmpty()) {
              showErrorMessage("Local base directory is not defined!\n dir: " + getLocalBaseDir(), gui, null);
              return false;
         }

        File baseDir = new File(getLocalBaseDir());

        // The base directory must already exist; only the product's launcher subtree below it is
        // created.
        if(!baseDir.exists() || !baseDir.isDirectory()) {
              showErrorMessage("Local base directory does not exist or is not a directory!\n dir: " + getLocalBaseDir(), gui, null);
            return false;
        }

        File appLauncherDir = new File(getLocalProductLauncherDir());

        if(!appLauncherDir.exists()) {
            System.out.println("creating directory: " + appLauncherDir.getAbsolutePath());
            try {
                // mkdirs reports failure through its return value instead of throwing, so the
                // result is checked with exists(). The catch handles exceptions such as
                // SecurityException.
                appLauncherDir.mkdirs();

                if(!appLauncherDir.exists()) {
                    showErrorMessage("Could not create directory: " + appLauncherDir.getName(), gui, null);
                    return false;
                }
            } catch (Exception e) {
                showErrorMessage("Could not create directory: " + appLauncherDir.getName(), gui, e);
                return false;
            }
        } else {
            System.out.println("Ok, target directory already exists!\n" + "  (" + appLauncherDir + ")");
        }

        return true;
    }

    private boolean registerProtocol(boolean gui) throws IOException {
        boolean state = false;
        System.out.println("\nEditing Windows registry ...");

        // For protocol abaspm the key is HKEY_CURRENT_USER\Software\Classes\abaspm.
        String regPath = REGISTRY_BASE_PATH + fs + REGISTRY_SUB_PATH + fs + getProtocol();

        // If all expected values are already present, nothing is written and the step counts as
        // successful.
        if(checkRegistryEntries(regPath)) {
            state = true;
            System.out.println("Ok, registry entries already exist!");
        } else {
            // /f overwrites without prompting, and without /v the data goes into the key's default
            // value.
            String regCmd = "REG ADD \"" + regPath + "\" /f /t REG_SZ /d \"" + regUrlDescription + "\"";
            System.out.println("add registry entry:\n" + "    " + regCmd);

            // exec waits for each REG command to finish, so exitValue is available. The exit code
            // is only logged; success is decided solely by the re-check below.
            Process process = exec("cmd.exe /c " + regCmd, true);
             System.out.println("returned: " + process.exitValue());
             process.getInputStream().close();

            // This adds the named value "URL Protocol" under the same key.
            regCmd = "REG ADD \"" + regPath + "\" /f /t REG_SZ /v \"" + regUrlProtocolName + "\" /d \"";
            System.out.println("add registry entry:\n" + "    " + regCmd);

            process = exec("cmd.exe /c " + regCmd, true);
             System.out.println("returned: " + process.exitValue());
             process.getInputStream().close();

            // The command key's default value becomes the quoted executable path followed by a
            // quoted %1. The quotes are backslash-escaped so they reach REG as literal quotes, and
            // Windows puts the opened URL in place of %1.
            regCmd = "REG ADD \"" + regPath + fs + "shell" + fs + "open" + fs + "command\" /f /t REG_SZ " +
                    "/d \"\\\"" + pathToBinary + "\\\" \\\"%1\\\"\"";
            System.out.println("link protocol:\n  " + regCmd);

            process = exec("cmd.exe /c " + regCmd, true);
            System.out.println("returned: " + process.exitValue());
            process.getInputStream().close();

            if(checkRegistryEntries(regPath)) {
                System.out.println("Successfully registered protocol: \"" + getProtocol() + "\".");
                state = true;
            } else {
                showErrorMessage("Could not create registry entries!", gui, null);
            }
        }

        return state;
    }

    /**
     * Runs REG QUERY on the protocol key and checks that its output contains both the description
     * and the value name. Only if that passes does it query the shell\open\command subkey for the
     * binary path. Matching is by substring, so any output containing these strings counts.
     */
    private boolean checkRegistryEntries(String regPath) throws IOException {
         boolean regOk = false;

         String regQueryCmd = "REG QUERY \"" + regPath + "\"";
         Process process = exec("cmd.exe /c " + regQueryCmd, true);
         String queryResult = getAsString(process.getInputStream());

         regOk = queryResult.contains(regUrlDescription);
         regOk = regOk && queryResult.contains(regUrlProtocolName);

         if(regOk) {
            regQueryCmd =  "REG QUERY \"" + regPath + fs + "shell" + fs + "open" + fs + "command\"";
            process = exec("cmd.exe /c " + regQueryCmd, true);
            queryResult = getAsString(process.getInputStream());

            regOk = regOk && queryResult.contains(pathToBinary);
         }

         return regOk;
    }

    /**
     * This is public so it can also run alone as a launcher update. It opens the launcher.zip
     * entry of the jar this class was loaded from and unpacks it into the launcher directory. The
     * result is whether the executable exists afterwards, whether just written or already there.
     */
    public boolean copyLauncher(boolean gui)  throws IOException {
        System.out.println("\nExtracting application launcher in target directory...\n");

        CodeSource codeSource = this.getClass().getProtectionDomain().getCodeSource();

        // Turns the URL path into a file path by replacing %20 with spaces, so
        // /C:/My%20Dir/setup.jar becomes /C:/My Dir/setup.jar.
        File jarFile = new File(codeSource.getLocation().getFile().replaceAll("%20", " "));

        ZipFile setupJar = null;
        InputStream is = null;

        try {
            setupJar = new ZipFile(jarFile);
            ZipEntry launcherZip = setupJar.getEntry("launcher.zip");
            is = setupJar.getInputStream(launcherZip);

            if(is != null) {
                unzip(new ZipInputStream(is), getLocalProductLauncherDir());
            }
        } catch (IOException e) {
            showErrorMessage("Could not extract package!", gui, e);
            // The error is shown first and then rethrown, so processSetup stops here and
            // SetupRunner reports the setup as incomplete.
            throw e;
        } finally {
            if (is != null) {
                is.close();
            }

            if(setupJar != null) {
                setupJar.close();
            }
        }

        File launcherExe = new File(pathToBinary);
        return launcherExe.exists();
    }

    /**
     * Closing stdin at once tells the child that no input will come. With waitFor, the call blocks
     * until the process ends and then closes its stderr; the caller still reads or closes stdout.
     */
    private Process exec(String cmd, boolean waitFor) throws IOException {
        Process process = Runtime.getRuntime().exec(cmd);
        process.getOutputStream().close();
        if(waitFor) {
            try {
                process.waitFor();
                process.getErrorStream().close();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return process;
    }

    /**
     * Joins the lines with "\n" and closes the stream through its reader, in the same way as
     * ClientTools.getAsString.
     */
    private String getAsString(final InputStream inputStream) throws IOException {
        String str = "";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = br.readLine()) != null) {
                str += line + "\n";
            }
        } finally {
            if (br != null) {
                br.close();
            }
        }
        return str;
    }
    
    /**
     * Reads the entries one by one, streaming each file to a path under destDirectory built from
     * the entry name and turning directory entries into directories. zipIn is closed in every
     * case, which also closes the stream it wraps.
     */
    private void unzip(ZipInputStream zipIn, String destDirectory) throws IOException {
        // create the destination directory if it does not exist
        try {
            File destDir = new File(destDirectory);

            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            // get the zipped file list entry
            ZipEntry entry = zipIn.getNextEntry();

            while (entry != null) {
                String filePath = destDirectory + File.separator + entry.getName();

                // extractFile creates no parent folders, so a file inside a subfolder needs that
                // folder's directory entry to appear earlier in the archive.
                if (!entry.isDirectory()) {
                    // extract the file
                    extractFile(zipIn, filePath);
                } else {
                    // if the entry is a directory, make the directory
                    File dir = new File(filePath);
                    dir.mkdirs();
                }

                // closeEntry skips any unread rest of the entry, so getNextEntry starts at the
                // following one.
                zipIn.closeEntry();

                entry = zipIn.getNextEntry();
            }
        } finally {
            zipIn.close();
        }
    } 

    /**
     * Extracts a zip entry (file entry) 
     */
    private void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
      BufferedOutputStream bos = null;      
      try {
            // FileOutputStream replaces an existing file of the same name, so running the setup
            // again overwrites the launcher files.
            bos = new BufferedOutputStream(new FileOutputStream(filePath));

            // read returns only the current entry's bytes and gives -1 at the end of that entry;
            // the 4096-byte buffer only bounds each copy step.
            byte[] bytesIn = new byte[4096];
            int read = 0;

            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
       } finally {
          if (bos != null) {
            bos.close();
          }
      }                          
    }

}
