/*
 * Rebuilds a StereoMolecule from a compact byte code in which each byte carries six bits (its
 * value minus 64), plus an optional second byte string of atom positions. Both public entry points
 * turn strings into bytes and call decodeBytes, which reads the bit stream in a fixed order:
 * header sizes, elements and charges, a tree of bonds, extra closure bonds, bond orders, atom and
 * bond parities, then optional extension records. readBits shares a cursor (data, bytePos,
 * bitCount, currentByte) with startReading, which must run first, so one instance can decode only
 * one input at a time. CoordinateSolver then completes positions, parities are set, and
 * coordinates are optionally rescaled.
 */
package org.obvobex.hook;

/**
 * Decodes a molecule from its compact text code and optional encoded coordinates.
 */
public final class ChemStreamDecoder {
    /**
     * Molecule under construction; decodeBytes sets it and every later step of the same call
     * writes through it.
     */
    private MoleculeBase molecule;
    private byte[] data;
    /**
     * Bits still unread in currentByte; each loaded byte starts at 6, and readBits loads the next
     * byte when this reaches 0.
     */
    private int bitCount;
    /**
     * The six payload bits of the current byte shifted left by 11, so the next unread bit always
     * sits at bit 16.
     */
    private int currentByte;
    /**
     * Index into data of the byte held in currentByte.
     */
    private int bytePos;
    /**
     * When true, decodeBytes runs a StereoRefiner before deriving parities for input that has no
     * 2D coordinates.
     */
    private boolean debug = false;

    public ChemStreamDecoder() {
        this(false);
    }

    private ChemStreamDecoder(boolean debug) {
    }

    /**
     * Returns null for a null or empty string; otherwise decodes without coordinates, using the
     * platform default charset for getBytes.
     */
    public final StereoMolecule decode(String input) {
        return input == null ? null : input.length() == 0 ? null : decodeBytes(input.getBytes(), null);
    }

    /**
     * An empty idcode is rejected only inside decodeBytes. An empty coords string becomes an empty
     * array, which skips all position reading but still counts as present for the prepare and
     * parity steps near the end of decodeBytes.
     */
    public final StereoMolecule decodeWithSpec(String idcode, String coords) {
        return idcode == null ? null : decodeBytes(idcode.getBytes(), coords == null ? null : coords
                .getBytes());
    }

    /**
     * Reads the header once only to size the StereoMolecule, then clears it and decodes everything
     * again from byte 0. When the atom count is 0 it returns a molecule with no atoms, and reading
     * past the last byte throws ArrayIndexOutOfBoundsException.
     */
    private StereoMolecule decodeBytes(byte[] idcode, byte[] coordinates) {
        if (idcode == null || idcode.length == 0) {
            return null;
        }
        startReading(idcode, 0);

        int atomBits = readBits(4);
        int bondBits = readBits(4);
        // This first pass only sizes the molecule, so the version nibble is dropped here.
        if (atomBits > 8) {
            atomBits = bondBits;
        }
        int atomCount = readBits(atomBits);
        int bondCount = readBits(bondBits);

        StereoMolecule mol = new StereoMolecule(atomCount, bondCount);
        int version = 8;
        molecule = mol;
        molecule.clear();
        if (idcode != null && idcode.length != 0) {
            startReading(idcode, 0);
            atomBits = readBits(4);
            bondBits = readBits(4);
            // A first nibble above 8 marks a format version, and the atom index width then comes
            // from the second nibble; for example, nibbles 9 and 5 give version 9 and 5-bit fields
            // (indices up to 31), while a first nibble of 4 keeps version 8.
            if (atomBits > 8) {
                version = atomBits;
                atomBits = bondBits;
            }
            int allAtoms = readBits(atomBits);
            if (allAtoms != 0) {
                int allBonds = readBits(bondBits);
                // Four atom-width counts follow (nitrogen, oxygen and other-element atoms, then
                // charged atoms), and their entries are read below in that same order.
                int nitrogens = readBits(atomBits);
                int oxygens = readBits(atomBits);
                int otherAtoms = readBits(atomBits);
                int chargedAtoms = readBits(atomBits);
                // Every atom starts as carbon; the lists below only overwrite the element of the
                // atoms they index.
                for (int atom = 0; atom < allAtoms; atom++) {
                    molecule.addAtom(6);
                }

                for (int i = 0; i < nitrogens; i++) {
                    molecule.setAtomicNo(readBits(atomBits), 7);
                }

                for (int i = 0; i < oxygens; i++) {
                    molecule.setAtomicNo(readBits(atomBits), 8);
                }

                for (int i = 0; i < otherAtoms; i++) {
                    // Each entry is an atom index followed by an 8-bit atomic number, read in that
                    // order.
                    molecule.setAtomicNo(readBits(atomBits), readBits(8));
                }

                for (int i = 0; i < chargedAtoms; i++) {
                    // The 4-bit charge is biased by 8, so raw 0 gives -8 and raw 15 gives +7.
                    molecule.setAtomCharge(readBits(atomBits), readBits(4) - 8);
                }

                // A tree over n atoms uses n-1 bonds, so the rest are closures stored separately;
                // for example, 6 atoms and 6 bonds give 1 closure bond.
                int closureBonds = allBonds + 1 - allAtoms;
                // Width of each tree step code read in the atom loop below.
                int distanceBits = readBits(4);
                int referenceAtom = 0;
                // Atom 0 is the origin; every other position is an offset from an earlier atom.
                molecule.setAtomX(0, 0.0D);
                molecule.setAtomY(0, 0.0D);
                molecule.setAtomZ(0, 0.0D);
                double bondLength = 0.0D;
                double offsetX = 0.0D;
                double offsetY = 0.0D;
                double offsetZ = 0.0D;
                boolean is3D = false;
                if (coordinates != null && coordinates.length != 0) {
                    // a quote character introduces the trailing bond length and offset values
                    boolean hasScaling = coordinates.length > (allAtoms << 1) - 2 && coordinates[(allAtoms << 1) - 2] == 39 || coordinates.length > allAtoms * 3 - 3 && coordinates[allAtoms * 3 - 3] == 39;
                    // The trailer is the quote plus two bytes per value: 7 extra bytes in 2D (bond
                    // length, x and y offsets) and 9 in 3D (adding a z offset).
                    if (hasScaling) {
                        // Without a trailer, 2D data is 2(n-1) bytes and 3D data 3(n-1) bytes;
                        // with a trailer, 3D is recognized only by the exact length 3(n-1)+9.
                        is3D = coordinates.length == allAtoms * 3 - 3 + 9;
                        int pos = is3D ? allAtoms * 3 - 3 : (allAtoms << 1) - 2;
                        // Two bytes form v = 86*(b1-40) + (b2-40), and the bond length is
                        // 10^(v/2000 - 1); bytes 40 and 40 give 0.1, and v = 4000 gives 10.
                        bondLength = Math.pow(10.0D, (86 * (coordinates[pos + 1] - 40) + coordinates[pos + 2] - 40) / 2000.0D - 1.0D);
                        pos += 2;
                        // Offsets use the same two-byte value divided by 1500, so v = 1500 gives
                        // 1.0 and v = 0 gives 0.1.
                        offsetX = Math.pow(10.0D, (86 * (coordinates[pos + 1] - 40) + coordinates[pos + 2] - 40) / 1500.0D - 1.0D);
                        pos += 2;
                        offsetY = Math.pow(10.0D, (86 * (coordinates[pos + 1] - 40) + coordinates[pos + 2] - 40) / 1500.0D - 1.0D);
                        if (is3D) {
                            pos += 2;
                            offsetZ = Math.pow(10.0D, (86 * (coordinates[pos + 1] - 40) + coordinates[pos + 2] - 40) / 1500.0D - 1.0D);
                        }
                    } else {
                        is3D = coordinates.length == allAtoms * 3 - 3;
                    }
                }
                // Each atom after 0 reads a step code: 0 starts a new tree without a bond, and any
                // other value attaches the atom to a parent found by moving forward from the
                // previous parent.
                for (int atom = 1; atom < allAtoms; atom++) {
                    int delta = readBits(distanceBits);
                    if (delta == 0) {
                        if (coordinates != null && coordinates.length != 0) {
                            // An atom without a parent is placed relative to atom 0 with offsets
                            // eight times coarser: byte 83 means no offset and 84 means +8.
                            molecule.setAtomX(atom, molecule.getAtomX(0) + (double) (8 * (coordinates[(atom << 1) - 2] - 83)));
                            molecule.setAtomY(atom, molecule.getAtomY(0) + (double) (8 * (coordinates[(atom << 1) - 1] - 83)));
                            if (is3D) {
                                // Z bytes follow the 2(n-1) x/y bytes, so atom a reads index
                                // 2(n-1) + (a-1).
                                molecule.setAtomZ(atom, molecule.getAtomZ(0) + (double) (8 * (coordinates[(allAtoms << 1) - 3 + atom] - 83)));
                            }
                        }
                        // The tree lost a bond here, so the stream stores one more closure bond.
                        closureBonds++;
                    } else {
                        // Step 1 keeps the previous parent and step 2 moves it one index on, so
                        // the parent never moves backward; for example, steps 1 and 2 for atoms 1
                        // and 2 give bonds 0-1 and 1-2.
                        referenceAtom += delta - 1;
                        if (coordinates != null && coordinates.length != 0) {
                            // A tree atom moves one unit per byte step from its parent, so byte 85
                            // places it 2 units beyond the parent.
                            molecule.setAtomX(atom, molecule.getAtomX(referenceAtom) + (double) (coordinates[(atom << 1) - 2] - 83));
                            molecule.setAtomY(atom, molecule.getAtomY(referenceAtom) + (double) (coordinates[(atom << 1) - 1] - 83));
                            if (is3D) {
                                molecule.setAtomZ(atom, molecule.getAtomZ(referenceAtom) + (double) (coordinates[(allAtoms << 1) - 3 + atom] - 83));
                            }
                        }
                        molecule.addBond(referenceAtom, atom, 1);
                    }
                }

                // Closure bonds name both atoms explicitly, with atom-width indices.
                for (int i = 0; i < closureBonds; i++) {
                    int atom1 = readBits(atomBits);
                    int atom2 = readBits(atomBits);
                    molecule.addBond(atom1, atom2, 1);
                }

                // Bonds with code 0 and both of their atoms are flagged here and handed to
                // CoordinateSolver below.
                boolean[] markedAtoms = new boolean[allAtoms];
                boolean[] markedBonds = new boolean[allBonds];
                for (int bond = 0; bond < allBonds; bond++) {
                    // Two bits per bond: 1 leaves the single bond added earlier, 2 sets type 2,
                    // and 3 sets type 4.
                    switch (readBits(2)) {
                        case 0:
                            markedAtoms[molecule.getBondAtom(0, bond)] = true;
                            markedAtoms[molecule.getBondAtom(1, bond)] = true;
                            markedBonds[bond] = true;
                            break;

                        case 2:
                            molecule.setBondType(bond, 2);
                            break;

                        case 3:
                            molecule.setBondType(bond, 4);
                            break;

                        default:
                            break;
                    }
                }

                // Number of atoms with a stored parity; each is followed by its index and a parity
                // code.
                int parityAtoms = readBits(atomBits);
                for (int i = 0; i < parityAtoms; i++) {
                    int atom = readBits(atomBits);
                    // Version 8 uses 2-bit parities, where code 3 gives parity 1 in ESR type 1,
                    // group 0; later versions use 3 bits.
                    if (version == 8) {
                        int parity = readBits(2);
                        if (parity == 3) {
                            molecule.setAtomEsr(atom, 1, 0);
                            molecule.setAtomParity(atom, 1, false);
                        } else {
                            molecule.setAtomParity(atom, parity, false);
                        }
                        continue;
                    }
                    int parity = readBits(3);
                    // Codes 4 to 7 combine parity 1 or 2 with ESR type 1 or 2 and read a 3-bit
                    // group; for example, 6 gives parity 1 and ESR type 2, with the next 3 bits as
                    // the group. Codes 0 to 3 are plain parities.
                    switch (parity) {
                        case 4:
                            molecule.setAtomParity(atom, 1, false);
                            molecule.setAtomEsr(atom, 1, readBits(3));
                            break;

                        case 5:
                            molecule.setAtomParity(atom, 2, false);
                            molecule.setAtomEsr(atom, 1, readBits(3));
                            break;

                        case 6:
                            molecule.setAtomParity(atom, 1, false);
                            molecule.setAtomEsr(atom, 2, readBits(3));
                            break;

                        case 7:
                            molecule.setAtomParity(atom, 2, false);
                            molecule.setAtomEsr(atom, 2, readBits(3));
                            break;

                        default:
                            molecule.setAtomParity(atom, parity, false);
                            break;
                    }
                }

                // Only version 8 carries this bit, and a 0 calls setRacemic.
                if (version == 8)
                    if (readBits(1) == 0)
                        molecule.setRacemic();

                int parityBonds = readBits(bondBits);
                for (int i = 0; i < parityBonds; i++) {
                    molecule.setBondParity(readBits(bondBits), readBits(2), false);
                }

                // The fragment bit is always present; the extension records after it are optional.
                molecule.setFragment(readBits(1) == 1);
                // Added to each 4-bit record code. Code 15 raises it to 16 for the rest of the
                // stream, so later codes 0 to 14 select records 16 to 30.
                int offset = 0;
                // Each record starts with a 1 continuation bit, and a 0 bit ends the list.
                while (readBits(1) == 1) {
                    int count;
                    int atom;
                    int bond;
                    int value;
                    switch (offset + readBits(4)) {
                        case 0:
                            count = readBits(atomBits);
                            while (count-- != 0) {
                                atom = readBits(atomBits);
                                molecule.setAtomQueryFeature(atom, 2048, true);
                            }
                            break;

                        case 1:
                            count = readBits(atomBits);
                            while (count-- != 0) {
                                atom = readBits(atomBits);
                                value = readBits(8);
                                molecule.setAtomMass(atom, value);
                            }
                            break;

                        case 2:
                            count = readBits(bondBits);
                            while (count-- != 0) {
                                bond = readBits(bondBits);
                                molecule.setBondType(bond, 64);
                            }
                            break;

                        case 3:
                            count = readBits(atomBits);
                            while (count-- != 0) {
                                atom = readBits(atomBits);
                                molecule.setAtomQueryFeature(atom, 4096, true);
                            }
                            break;

                        case 4:
                            count = readBits(atomBits);
                            while (count-- != 0) {
                                atom = readBits(atomBits);
                                // The 4 bits land at bits 3 to 6 of the atom query mask; raw 5
                                // gives 40.
                                value = readBits(4) << 3;
                                molecule.setAtomQueryFeature(atom, value, true);
                            }
                            break;

                        case 5:
                            count = readBits(atomBits);
                            while (count-- != 0) {
                                atom = readBits(atomBits);
                                // The 2 bits land at bits 1 and 2; raw 3 gives 6.
                                value = readBits(2) << 1;
                                molecule.setAtomQueryFeature(atom, value, true);
                            }
                            break;

                        case 6:
                            count = readBits(atomBits);
                            while (count-- != 0) {
                                atom = readBits(atomBits);
                                molecule.setAtomQueryFeature(atom, 1, true);
                            }
                            break;

                        case 7:
                            count = readBits(atomBits);
                            while (count-- != 0) {
                                atom = readBits(atomBits);
                                value = readBits(4) << 7;
                                molecule.setAtomQueryFeature(atom, value, true);
                            }
                            break;

                        case 8:
                            count = readBits(atomBits);
                            while (count-- != 0) {
                                atom = readBits(atomBits);
                                // Each list holds up to 15 atomic numbers of 8 bits each.
                                int listSize = readBits(4);
                                int[] atomList = new int[listSize];
                                for (int i = 0; i < listSize; i++)
                                    atomList[i] = readBits(8);

                                molecule.setAtomList(atom, atomList);
                            }
                            break;

                        case 9:
                            count = readBits(bondBits);
                            while (count-- != 0) {
                                bond = readBits(bondBits);
                                // The 2 bits land at bits 14 and 15 of the bond query mask.
                                value = readBits(2) << 14;
                                molecule.setBondQueryFeature(bond, value, true);
                            }
                            break;

                        case 10:
                            count = readBits(bondBits);
                            while (count-- != 0) {
                                bond = readBits(bondBits);
                                value = readBits(4) << 10;
                                molecule.setBondQueryFeature(bond, value, true);
                            }
                            break;

                        case 11:
                            count = readBits(atomBits);
                            while (count-- != 0) {
                                atom = readBits(atomBits);
                                molecule.setAtomQueryFeature(atom, 8192, true);
                            }
                            break;

                        case 12:
                            count = readBits(bondBits);
                            while (count-- != 0) {
                                bond = readBits(bondBits);
                                // The 8 bits land at bits 16 to 23 of the bond query mask.
                                value = readBits(8) << 16;
                                molecule.setBondQueryFeature(bond, value, true);
                            }
                            break;

                        case 13:
                            count = readBits(atomBits);
                            while (count-- != 0) {
                                atom = readBits(atomBits);
                                value = readBits(3) << 14;
                                molecule.setAtomQueryFeature(atom, value, true);
                            }
                            break;

                        case 14:
                            count = readBits(atomBits);
                            while (count-- != 0) {
                                atom = readBits(atomBits);
                                value = readBits(5) << 17;
                                molecule.setAtomQueryFeature(atom, value, true);
                            }
                            break;

                        case 15:
                            // Reachable only while offset is 0; this record carries no payload.
                            offset = 16;
                            break;

                        case 16:
                            count = readBits(atomBits);
                            while (count-- != 0) {
                                atom = readBits(atomBits);
                                value = readBits(3) << 22;
                                molecule.setAtomQueryFeature(atom, value, true);
                            }
                            break;

                        case 17:
                            count = readBits(atomBits);
                            while (count-- != 0) {
                                atom = readBits(atomBits);
                                molecule.setAtomAbnormalValence(atom, readBits(4));
                            }
                            break;

                        case 18:
                            count = readBits(atomBits);
                            while (count-- != 0) {
                                atom = readBits(atomBits);
                                // A label holds 1 to 8 characters of 7 bits each and is turned
                                // into a String with the platform default charset.
                                int labelLength = 1 + readBits(3);
                                byte[] label = new byte[labelLength];
                                for (int i = 0; i < labelLength; i++)
                                    label[i] = (byte) readBits(7);

                                molecule.setAtomCustomLabel(atom, new String(label));
                            }
                            break;

                        // Unmatched codes read no payload, so the next bit is taken as the
                        // continuation flag.
                        default:
                            break;
                    }
                }
                // Runs after all bonds, parities and flags are set, using the atoms and bonds
                // marked by the 2-bit bond codes.
                CoordinateSolver coordinateSolver = new CoordinateSolver(molecule, markedAtoms, markedBonds);
                coordinateSolver.solve();
                // With any coordinate array, non-ring double bonds whose parity is still 0 after
                // prepare(3) are marked as unknown parity.
                if (coordinates != null) {
                    molecule.prepare(3);
                    for (int bond = 0; bond < molecule.getBondCount(); bond++) {
                        if (molecule.getBondOrder(bond) == 2 && !molecule.isRingBond(bond)
                                && molecule.getBondParity(bond) == 0)
                            molecule.markBondParityUnknown(bond);
                    }

                }
                // Parities are derived from positions only when 2D coordinates were supplied; with
                // 3D or no coordinates, the decoded parities are kept and validated.
                boolean parityFromCoordinates = coordinates != null && !is3D;
                if (!parityFromCoordinates && debug) {
                    StereoRefiner stereoRefiner = new StereoRefiner();
                    stereoRefiner.setOptions(78187493520L);
                    stereoRefiner.refine(molecule);
                    parityFromCoordinates = true;
                }
                if (parityFromCoordinates) {
                    molecule.assignParitiesFromCoordinates();
                    molecule.finalizeState();
                } else {
                    molecule.validateParities();
                }
                // 3D input without a trailer is scaled to an average bond length of 1.5.
                if (is3D && bondLength == 0.0D)
                    bondLength = 1.5D;
                if (bondLength != 0.0D) {
                    double totalLength = 0.0D;
                    for (int bond = 0; bond < molecule.getAllBondCount(); bond++) {
                        double dx = molecule.getAtomX(molecule.getBondAtom(0, bond)) - molecule.getAtomX(molecule.getBondAtom(1, bond));
                        double dy = molecule.getAtomY(molecule.getBondAtom(0, bond)) - molecule.getAtomY(molecule.getBondAtom(1, bond));
                        double dz = 0.0D;
                        if (is3D)
                            dz = molecule.getAtomZ(molecule.getBondAtom(0, bond)) - molecule.getAtomZ(molecule.getBondAtom(1, bond));
                        totalLength += Math.sqrt(dx * dx + dy * dy + dz * dz);
                    }

                    // The scale maps the average bond length onto bondLength; for example, an
                    // average of 2.0 with bondLength 1.5 gives 0.75, and the offsets are then
                    // added. With no bonds the scale is 1, so only the offsets apply.
                    double scale = molecule.getAllBondCount() == 0 ? 1.0D : bondLength / (totalLength / (double) molecule.getAllBondCount());
                    for (int atom = 0; atom < molecule.getAllAtomCount(); atom++) {
                        molecule.setAtomX(atom, molecule.getAtomX(atom) * scale + offsetX);
                        molecule.setAtomY(atom, molecule.getAtomY(atom) * scale + offsetY);
                        if (is3D)
                            molecule.setAtomZ(atom, molecule.getAtomZ(atom) * scale + offsetZ);
                    }

                }
            }
        }
        return mol;
    }

    /**
     * Loads the first byte and marks 6 bits available; an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    private void startReading(byte[] bytes, int i) {
        bitCount = 6;
        bytePos = 0;
        data = bytes;
        currentByte = bytes[bytePos] - 64 << 11;
    }

    /**
     * Returns count bits, with the first bit read landing in bit 0 of the result and each later
     * bit one place higher, while bits within a byte are taken from its highest payload bit down.
     * For example, readBits(2) on a fresh byte of value 96 (payload 100000) reads 1 then 0, giving
     * 1.
     */
    private int readBits(int count) {
        int requested = count;
        int result = 0;
        do {
            // A count of 0 returns 0 without consuming any bits.
            if (count == 0)
                break;
            if (bitCount == 0) {
                bytePos++;
                currentByte = data[bytePos] - 64 << 11;
                bitCount = 6;
            }
            // The shift is 16 minus the bits already taken, which moves bit 16 into the next
            // result position.
            result |= (currentByte & 0x10000) >> 16 - requested + count;
            currentByte <<= 1;
            count--;
            bitCount--;
        } while (true);
        return result;
    }
}
