/*
 * Chooser filter that admits directories and files whose extension is xml, described as Xml file.
 */
package org.obvobex.hook.appli;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class XmlFileFilter extends FileFilter {
	/**
	 * The owner is ignored. The constructor is private, so other classes go through the
	 * two-argument form below.
	 */
	private XmlFileFilter(XmlFilterOwner owner) {
	}

	@Override
	public final boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		} else {
			String extension;
			if ((extension = MiscUtilities.getExtension(file)) != null) {
				if (extension.equals("xml")) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	@Override
	public final String getDescription() {
		return "Xml file";
	}

	/**
	 * The byte argument is never read; it only gives this delegating constructor a distinct
	 * signature.
	 */
	XmlFileFilter(XmlFilterOwner owner, byte unused) {
		this(owner);
	}
}
