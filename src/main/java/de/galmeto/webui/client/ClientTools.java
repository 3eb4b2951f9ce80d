/*
 * Provides helpers for a client process. createConsole builds a Swing window that takes over
 * System.out and System.err and shows each stream in its own scrolling text area. The two
 * getAsString methods read a file or a stream fully into one string.
 */
package de.galmeto.webui.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

public class ClientTools {

	public static JFrame createConsole(String title) {
		JFrame console = new JFrame(title);
		console.setLayout(new BorderLayout());

		// Ausgabe von System.out im Fenster
		JTextArea ta = new JTextArea(20, 200);

		JTextAreaOutputStream taout = new JTextAreaOutputStream(ta);
		// From here on, everything printed to System.out goes to the upper text area instead of
		// the original console, and the previous stream is not stored anywhere.
		System.setOut(new PrintStream(taout));

		// Ausgabe von System.err im Fenster
		JTextArea tae = new JTextArea();
		tae.setForeground(Color.RED);

		JTextAreaOutputStream taerr = new JTextAreaOutputStream(tae);
		System.setErr(new PrintStream(taerr));

		// Aufteilung des Fensters
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		// The divider sits 450 pixels from the top of the 600-pixel-high window, so standard
		// output gets most of the height and standard error gets the rest.
		split.setDividerLocation(450);

		split.setTopComponent(new JScrollPane(ta));
		split.setBottomComponent(new JScrollPane(tae));

		// Fenster sichtbar machen
		console.add(split, BorderLayout.CENTER);
		console.setPreferredSize(new Dimension(1200, 600));
		console.setSize(new Dimension(1200, 600));
		console.setVisible(true);
		// Closing this window ends the whole JVM, not just the console.
		console.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		return console;
	}
	
    public static String getAsString(File file) throws IOException {

        String str  = null;
 
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The stream overload closes fis through its reader; the close in finally also covers
            // a failure before the reader was built.
            str = getAsString(fis);
        } finally {
            if(fis != null) { fis.close(); }
        }
    
        return str;
    }
    
    public static String getAsString(final InputStream inputStream) throws IOException {
    	String str = "";
		BufferedReader br = null;
		try {
			// This uses the platform default charset. Lines are rejoined with "\n", so "a\r\nb"
			// becomes "a\nb\n". Empty input gives an empty string, not null.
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
}
