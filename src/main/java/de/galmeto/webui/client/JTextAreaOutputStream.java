package de.galmeto.webui.client;

import java.io.OutputStream;

import javax.swing.JTextArea;

/**
 * Appends everything written to it to a text area, see ClientTools.createConsole.
 */
public class JTextAreaOutputStream extends OutputStream {

	private final JTextArea textArea;

	public JTextAreaOutputStream(JTextArea textArea) {
		this.textArea = textArea;
	}

	@Override
	public void write(int b) {
		write(new byte[] { (byte) b }, 0, 1);
	}

	/**
	 * Decodes a whole chunk with the default charset, the one a PrintStream encodes with, so a
	 * character of several bytes arrives whole.
	 */
	@Override
	public void write(byte[] b, int off, int len) {
		textArea.append(new String(b, off, len));
	}
}
