/*
 * Swing menu action that lets the user pick a prediction file, reads the whole file as text and
 * hands the text to the host's display through addPrediction. actionPerformed opens the chooser in
 * the host's last directory, and loadPrediction does the reading once a file is approved.
 */
package org.obvobex.hook.appli;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

final class AddPredictionAction extends AbstractAction {
	private SpectraController host;

	public AddPredictionAction(SpectraController host) {
		super("Add prediction");
		this.putValue("MnemonicKey", Integer.valueOf(80));
		this.putValue("ShortDescription", "Open and import prediction file");
		this.host = host;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		JFileChooser chooser = new JFileChooser(this.host.getLastDirectory());
		chooser.addChoosableFileFilter(new PredictionFileFilter(this));
		// Zero is JFileChooser.APPROVE_OPTION, so a cancelled or closed dialog loads nothing.
		if (chooser.showOpenDialog((Component) null) == 0
				&& chooser.getSelectedFile() != null) {
			File file = chooser.getSelectedFile().getAbsoluteFile();
			loadPrediction(file);
		}
	}

	/**
	 * Each line gets a trailing "\n", so "a\r\nb" becomes "a\nb\n". If opening or reading fails,
	 * the stack trace is printed and the partial or empty text is still passed on.
	 */
	private void loadPrediction(File file) {
		String content = "";
		BufferedReader reader = null;

		try {
			String line;
			for (reader = new BufferedReader(new FileReader(file)); (line = reader
					.readLine()) != null;) {
				content = content + line + "\n";
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		this.host.display.addPrediction(content);
	}
}
