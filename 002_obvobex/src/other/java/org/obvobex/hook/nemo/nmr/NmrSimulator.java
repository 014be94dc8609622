package org.obvobex.hook.nemo.nmr;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.obvobex.hook.framework.InteractiveSurface;
import org.obvobex.hook.moldraw.ActAtomEntity;
import org.obvobex.hook.moldraw.ActMoleculeDisplay;
import org.obvobex.hook.nemo.SmartPeakLabel;
import org.obvobex.hook.nemo.Spectra;

/**
 * Kind of static functions to make simulations with spectral data stored in the
 * Spectra structure
 */

public class NmrSimulator {
	static boolean DEBUG = false;
	
	/**
	 * Expands every atom so that all entities are present while links are made, then restores the
	 * previous expansion state.
	 */
	public static boolean createFullPeakAtomLinks(ActMoleculeDisplay myMol,Spectra mySpectra)
	{
		
		// expand fully
		// remember old expansion state to reestablish it later
		boolean[] expandState = myMol.expandAll();
		if(DEBUG){
			System.out.println("");
			for(int j=0;j<expandState.length;j++) System.out.print(expandState[j]+" ");
			System.out.println("");
		}
		
		// create peak atom links with expanded state, then restore expanded state
		boolean createPeakAtomLinksResult = createPeakAtomLinks(myMol,mySpectra);
		
		myMol.setExpansionState(expandState);
		
		return createPeakAtomLinksResult;
	}
	
	/**
	 * Links each SmartPeakLabel to atoms by diastereotopic IDs, otherwise by atom IDs, otherwise
	 * by its reference atom ID. It always returns true.
	 */
	public static boolean createPeakAtomLinks(ActMoleculeDisplay myMol,Spectra mySpectra)
	{
		InteractiveSurface myIsurf = myMol.getInteractiveSurface();
		
		TreeMap MapOfAtoms = myMol.getAtomEntityMap();
		ActAtomEntity cAtom;
		
		
		// simple linking
		// look for entity with this ID and link them together			
		for (int i = 0; i < mySpectra.getEntitiesCount(); i++) {
			if (mySpectra.getEntity(i) instanceof SmartPeakLabel) {
				SmartPeakLabel cPeak = (SmartPeakLabel) mySpectra.getEntity(i);
				
				if(cPeak.getDiastereotopicIDs().size()>0){
					// peak diastereotopicIDs is stored in Peaklabel
					Iterator<String> peakDiastTopIt = cPeak.getDiastereotopicIDs().iterator();
					while( peakDiastTopIt.hasNext()){
						String cIndex = peakDiastTopIt.next();
						// the peak's DiastereotopicID ID is searched for in all MolEntities
						Iterator atNIt = MapOfAtoms.keySet().iterator();
						while(atNIt.hasNext())
						{
							cAtom = (ActAtomEntity) MapOfAtoms.get((Integer) atNIt.next());
							// when an entity with DiastereotopicID ID is found, a link is established
							if (cIndex.equals(cAtom.getDiastereotopicID()))
							{
							    // only create interactor
						          myIsurf.createLink(cPeak,cAtom);
							}
							else{
								// also, if the surface is non-expanded, look if it contains the cIndex in one of its atoms
								if(!cAtom.isExpanded() && cAtom.getProtonDiastereotopicIDs().contains(cIndex)){
									myIsurf.createLink(cPeak,cAtom);
								}
							}
						}
					}
				}
				else{
				Vector cAtIDs = cPeak.getNmrSignal1D().getAtomIDs();
				if (cAtIDs.size()>0)
				{
					for(int j=cAtIDs.size()-1; j>=0; j--)	
					{
						try{
							// Atom IDs are strings used as integer map keys; non-numeric IDs are
							// skipped.
							cAtom = (ActAtomEntity) MapOfAtoms.get(
									Integer.parseInt(
											((String) cAtIDs.get(j))
											.trim()
										)
									);
							if(cAtom != null)
							{
							    // only create interactor
							  myIsurf.createLink(cPeak,cAtom);
								// add diastreotopic Ids to NMRSignal1D object
								cPeak.getNmrSignal1D().addDiaID(cAtom.getDiastereotopicID());
							}
						} 
						catch (NumberFormatException e)  {
							}
					}
				}
				
				// without atom IDs, the peak is linked to its reference atom ID, if any
				else if(cPeak.getReferenceAtomID()!= -1){
					// -1 means no reference atom.
					cAtom = (ActAtomEntity) MapOfAtoms.get(cPeak.getReferenceAtomID());
					if(cAtom != null)
					{
						// only create interactor
						myIsurf.createLink(cPeak,cAtom);
					}
				}
				}
			}
		}
		
		return true;
	}	
}
