/*
 * Adds stereo perception to MoleculeBase: prepare builds a PartitionRefiner that classifies atoms
 * and bonds and analyzes chirality, then settles pending ESR groups and normalizes them.
 * countUndefinedCenters, finalizeState and describe each call prepare(15) first, so they read
 * current stereo flags; finalizeState also applies the partition that prepare keeps in
 * stereoPartition.
 */
package org.obvobex.hook;

/**
 * A molecule that adds stereo perception to {@link MoleculeBase}.
 */
public final class StereoMolecule extends MoleculeBase {

    /**
     * Rebuilt by prepare whenever stereo flags are recomputed; being transient, Java serialization
     * skips it.
     */
    private transient PartitionRefiner stereoPartition;

    public StereoMolecule() {
        super();
    }

    public StereoMolecule(int i, int j) {
        super(i, j);
    }

    /**
     * Sizes the copy with this molecule's atom and bond capacities before copyMolecule fills it.
     */
    public final StereoMolecule copy() {
        StereoMolecule result = new StereoMolecule(maxAtoms, maxBonds);
        copyMolecule(result);
        return result;
    }

    /**
     * Runs the base preparation and, if the requested flags are not valid yet,
     * recomputes the stereo information of atoms and bonds.
     */
    @Override
    public final void prepare(int flags) {
        super.prepare(flags);
        // Returns early when every requested flag bit is already in validFlags; for example, flags
        // 15 with validFlags 15 skip all stereo work.
        if ((flags & ~validFlags) == 0) {
            return;
        }
        // Clears the stored stereo bits of each atom and bond before the refiner sets them again.
        for (int i = 0; i < getAllAtomCount(); i++) {
            atomFlags[i] &= 0xf7fc7ff0;
        }

        for (int j = 0; j < getBondCount(); j++) {
            bondFlags[j] &= -64;
        }

        // Atoms and bonds are classified before chirality is analyzed.
        stereoPartition = new PartitionRefiner(this);
        stereoPartition.classifyAtoms();
        stereoPartition.classifyBonds();
        stereoPartition.analyzeChirality();
        StereoMolecule mol = this;
        boolean flag = false;
        // Atoms that may not carry ESR lose their ESR bits.
        for (int atom = 0; atom < mol.getAtomCount(); atom++) {
            if (!mol.isAtomEsrAllowed(atom)) {
                mol.atomFlags[atom] &= 0xfc07ffff;
            }
        }
        // Pending ESR handling runs once and then clears its flag; it is skipped for the chirality
        // type that describe reports as meso.
        if (mol.esrPending) {
            if ((mol.chirality & ~0xffff) != 131072) {
                // The first pass records stereo centers of known parity already in ESR type 1,
                // before the second pass resets them.
                boolean[] esrCandidates = new boolean[mol.getAtomCount()];
                int atom = 0;
                do {
                    if (atom >= mol.getAtomCount())
                        break;
                    if (mol.isAtomStereoCenter(atom) && mol.getAtomParity(atom) != 3 && mol.getAtomEsrType(atom) == 1)
                        esrCandidates[atom] = true;
                    atom++;
                } while (true);
                atom = 0;
                do {
                    if (atom >= mol.getAtomCount())
                        break;
                    // Every stereo center of known parity is moved to ESR type 1, group 0.
                    if (mol.isAtomStereoCenter(atom) && mol.getAtomParity(atom) != 3) {
                        mol.setAtomEsr(atom, 1, 0);
                        flag = true;
                    }
                    atom++;
                } while (true);
                atom = 0;
                do {
                    if (atom >= mol.getAtomCount())
                        break;
                    // The recorded candidates then get parity 1 and group -1, overriding the reset
                    // above.
                    if (esrCandidates[atom]) {
                        mol.setAtomParity(atom, 1, false);
                        mol.setAtomEsr(atom, 1, -1);
                        flag = true;
                    }
                    atom++;
                } while (true);
            }
            mol.esrPending = false;
        }
        mol.normalizeEsrGroups(1);
        mol.normalizeEsrGroups(2);
        // Any ESR change invalidates the partition, so it is rebuilt.
        if (flag)
            stereoPartition = new PartitionRefiner(this);
        // Marks flag bits 4 and 8 valid, on top of whatever super.prepare set.
        validFlags = validFlags | 0xc;
    }

    /**
     * Counts the atoms that have a non-zero parity which is not a pseudo parity.
     */
    public final int countUndefinedCenters() {
        // Requesting all four flag bits makes the parities and pseudo marks current before
        // counting.
        prepare(15);
        int i = 0;
        for (int j = 0; j < getAtomCount(); j++) {
            if (getAtomParity(j) != 0 && !isAtomParityPseudo(j)) {
                i++;
            }
        }

        return i;
    }

    /**
     * Prepares the stereo information and applies the refined partition to the molecule.
     */
    @Override
    public final void finalizeState() {
        // prepare(15) runs before the partition state is applied.
        prepare(15);
        stereoPartition.applyFinalState();
    }

    /**
     * Describes the stereo isomer situation of this molecule.
     *
     * @return a short text derived from the chirality type and isomer count,
     *         or null for chirality type 0x10000
     */
    @Override
    public final String describe() {
        prepare(15);
        // The low 16 bits hold the isomer count and the high bits the chirality type; for example,
        // 131072 + 2 gives "2 meso diastereomers".
        int j = chirality & 0xffff;

        switch (chirality & ~0xffff) {
            case 0:
                return "unknown chirality";

            case 65536:
                return null;

            case 131072:
                if (j == 1) {
                    return "meso";
                } else {
                    return j + " meso diastereomers";
                }

            case 196608:
                return "racemate";

            case 262144:
                return "this enantiomer";

            case 327680:
                return "this or other enantiomer";

            case 393216:
                return "two epimers";

            // Any other type falls back to the count, so a count of 4 gives "4 stereo isomers".
            default:
                if (j == 1) {
                    return "one stereo isomer";
                } else {
                    return j + " stereo isomers";
                }
        }
    }

    static {
        String[] parserErrorMessage = new String[] { "Members of ESR groups must only be stereo centers with known configuration.",
                "Over- or under-specified stereo feature or more than one racemic type bond",
                "Ambiguous configuration at stereo center because of 2 parallel bonds" };
    }
}
