/*
 * Checks two client helpers: a PrintStream over JTextAreaOutputStream must put a printed line,
 * non-ASCII characters included, into its text area, and ClientTools.getAsString must read a file
 * back with each CRLF line ending turned into a newline.
 */
package de.galmeto.webui.client;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void consoleStreamAppendsPrintedLinesToItsTextArea() {
		JTextArea ta = new JTextArea();
		new PrintStream(new JTextAreaOutputStream(ta)).println("Größe: 5 €");
		// println adds the platform line separator, so the expected text uses
		// System.lineSeparator.
		assertEquals("Größe: 5 €" + System.lineSeparator(), ta.getText());
	}

	@Test
	public void getAsStringEndsEachLineWithNewline() throws Exception {
		File file = tmp.newFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write("first\r\nsecond\r\n".getBytes("UTF-8"));
		out.close();
		assertEquals("first\nsecond\n", ClientTools.getAsString(file));
	}
}
