/*
 * Chooser filter labelled Xml view files. It admits directories and files whose extension
 * MiscUtilities.getExtension reports as xml, and it does not store the owner argument.
 */
package org.obvobex.hook.appli;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class XmlViewFileChooserFilter extends FileFilter {
    XmlViewFileChooserFilter(XmlViewChooserOwner owner) {
    }

    @Override
    public final boolean accept(File file) {
        // Returning true for directories keeps folder navigation possible in the chooser.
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
        return "Xml view files";
    }
}
