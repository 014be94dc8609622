/*
 * Adds flag queries, reading from a resource source, bond-by-bond reading and writing, and
 * flushing to the open, seek and close lifecycle of StreamControl.
 */
package org.obvobex.hook;

import java.io.IOException;

public interface MoleculeReader extends StreamControl {
    public boolean hasFlag(int flag);

    public void write(StreamSource source) throws IOException;

    public void read(ResourceSource source) throws IOException, ParseException;

    public ChemBond readNext() throws IOException, ParseException;

    public void writeBond(ChemBond bond) throws ParseException;

    public void flush() throws IOException;

}
