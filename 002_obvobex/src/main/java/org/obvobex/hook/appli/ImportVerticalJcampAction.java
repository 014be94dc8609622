/*
 * Menu action that lets the user pick a JCAMP file and records it on the host. It turns the file's
 * absolute path into a file URL string and passes that string to the display's addJcampVertical.
 */
package org.obvobex.hook.appli;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

final class ImportVerticalJcampAction extends AbstractAction {
	private SpectraController host;

	public ImportVerticalJcampAction(SpectraController host) {
		super("Import vertical jcamp file");
		this.putValue("MnemonicKey", Integer.valueOf(86));
		this.putValue("ShortDescription", "Open and import a JDX file");
		this.host = host;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		JFileChooser chooser = new JFileChooser(this.host.getLastDirectory());
		chooser.addChoosableFileFilter(new ImportJcampFileFilter(this));
		if (chooser.showOpenDialog((Component) null) == 0
				&& chooser.getSelectedFile() != null) {
			File file = chooser.getSelectedFile().getAbsoluteFile();
			// The last file is stored before the URL check, so it changes even when the import is
			// abandoned.
			this.host.setLastFile(file);
			// The string is built by plain concatenation with no escaping, and the display
			// receives this string, not a URL object.
			String url = "file:///" + file.getAbsolutePath();
			// only checks that the path forms a valid URL
			try {
				new URL(url);
			} catch (MalformedURLException e) {
				// A malformed URL is only logged to standard output, and the display is not
				// called.
				System.out.println("Not found : " + url);
				return;
			}

			this.host.display.addJcampVertical(url);
		}
	}
}
