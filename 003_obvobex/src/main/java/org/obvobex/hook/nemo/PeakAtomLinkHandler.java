/*
 * Turns a drag between two display entities into a link on an InteractiveSurface, and undoes it
 * again. prepare orders the pair so the peak-label side becomes the link source. It sends a
 * PeakLabel dropped on an atom to linkLabelToAtom, which for an HSQC spectrum links the 1H label
 * to the atom and the other nucleus's label to the atom's one neighbour. finish mirrors this: an
 * atom paired with a SmartPeakLabel goes to unlinkLabel, and any other pair only loses its direct
 * link.
 */
package org.obvobex.hook.nemo;

import org.obvobex.hook.StereoMolecule;
import org.obvobex.hook.framework.Entity;
import org.obvobex.hook.framework.HookCallback;
import org.obvobex.hook.framework.InteractiveSurface;
import org.obvobex.hook.moldraw.ActAtomEntity;
import org.obvobex.hook.moldraw.ActMoleculeDisplay;
import org.obvobex.hook.nemo.nmr.ExperimentType;
import org.obvobex.hook.nemo.nmr.Nucleus;

public final class PeakAtomLinkHandler implements HookCallback {

	private static boolean enabled = false;

	public final void prepare(final InteractiveSurface i, final Entity b1,
			Entity b2) {

		// These pairs are tested before the PeakLabel cases below, so a match here always links b2
		// to b1, whatever the later branches would do.
		if (b1 instanceof ActAtomEntity && b2 instanceof SmartPeakLabel
				|| b1 instanceof Integral && b2 instanceof SmartPeakLabel
				|| b1 instanceof SmartPeakLabel && b2 instanceof PeakLabel) {
			i.addLink(b2, b1);
		}

		else if (b1 instanceof PeakLabel && b2 instanceof ActAtomEntity) {
			linkLabelToAtom(i, (PeakLabel) b1, (ActAtomEntity) b2);

		} else if (b2 instanceof PeakLabel && b1 instanceof ActAtomEntity) {
			linkLabelToAtom(i, (PeakLabel) b2, (ActAtomEntity) b1);

		} else {
			i.addLink(b1, b2);
		}
	}

	// For an HSQC label: links the 1H label to the atom and the label of the
	// other nucleus to the atom's single neighbour.
	private static void linkLabelToAtom(final InteractiveSurface i,
			final PeakLabel pl, final ActAtomEntity atom) {

		// Nothing is linked unless the label's parent is a Spectra whose experiment is HSQC; for
		// any other parent or experiment the call returns without adding a link.
		if (pl.getParentEntity() instanceof Spectra) {
			if (((Spectra) pl.getParentEntity()).getSpectraData()
					.getExperimentType() == ExperimentType.HSQC) {
				final Nucleus x = ((Spectra) pl.getParentEntity())
						.getNucleus(2);

				final java.util.Vector v = i.getLinkedEntities(pl);
				SmartPeakLabel plX = null;
				SmartPeakLabel plH = null;

				// Among the SmartPeakLabels already linked to pl, one from a 1H spectrum becomes
				// plH and one whose nucleus equals the spectrum's second nucleus becomes plX; a
				// later match replaces an earlier one.
				for (int j = 0; j < v.size(); j++) {
					if (v.get(j) instanceof SmartPeakLabel) {
						final SmartPeakLabel pl2 = (SmartPeakLabel) v.get(j);

						if (pl2.getParentEntity() instanceof Spectra) {
							final Nucleus nuc = ((Spectra) pl2
									.getParentEntity()).getNucleus();

							if (nuc == Nucleus.NUC_1H) {
								plH = pl2;
							} else if (nuc == x) {
								plX = pl2;
							}
						}
					}
				}

				if (plX != null && plH != null) {
					ActAtomEntity neighbourEntity = null;
					final ActMoleculeDisplay molDisp = (ActMoleculeDisplay) atom
							.getParentEntity();
					final ActAtomEntity linkedAtom = atom;
					final StereoMolecule stm = molDisp.getEnhancedMolecule();
					final int atomID = atom.getAtomID();
					ActMoleculeDisplay _this = molDisp;

					// A neighbour is taken only when the atom has exactly one connected atom; with
					// zero or several, neighbourEntity stays null and the method returns before
					// either link is added.
					if (stm.getConnAtoms(atomID) == 1) {
						final int neighbourAtomId = stm.getConnAtom(atomID, 0);

						neighbourEntity = (ActAtomEntity) _this
								.getAtomEntityMap().get(neighbourAtomId);
					}

					else {
						_this.isAtomExpanded(atomID);
					}

					final ActAtomEntity nE = neighbourEntity;

					if (nE == null) {
						return;
					}

					final ActAtomEntity aF = linkedAtom;

					i.addLink(plH, aF);
					i.addLink(plX, nE);
				}
			}
		}
	}

	public final void finish(final InteractiveSurface i, final Entity b1,
			final Entity b2) {

		if (b1 instanceof ActAtomEntity && b2 instanceof SmartPeakLabel) {
			unlinkLabel(i, (SmartPeakLabel) b2, (ActAtomEntity) b1);
		} else if (b2 instanceof ActAtomEntity && b1 instanceof SmartPeakLabel) {
			unlinkLabel(i, (SmartPeakLabel) b1, (ActAtomEntity) b2);
		} else {
			i.removeLink(b1, b2);
		}
	}

	private static void unlinkLabel(final InteractiveSurface i,
			final SmartPeakLabel pl, final ActAtomEntity atom) {

		pl.setMouseover(false);
		i.removeLink(pl, atom);

		// Besides the direct link, pl is also unlinked from every ActAtomEntity that the surface
		// lists as linked to the atom.
		final java.util.Vector v = i.getLinkedEntities(atom);

		for (int j = 0; j < v.size(); j++) {
			if (v.get(j) instanceof ActAtomEntity) {
				i.removeLink(pl, (Entity) v.get(j));
			}
		}
	}
}
