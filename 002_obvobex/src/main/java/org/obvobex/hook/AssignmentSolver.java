package org.obvobex.hook;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Backward search algorithm to find possible proton assignments for given NMR signals
 */
public final class AssignmentSolver
{
    /**
     * Knowledge database handle
     */
    private NmrConstraints constraints;
    /**
     * Current average assignment score
     */
    private double currentScore=0;
    /**
     * Maximum number of most likely solutions to remember and return
     */
    private int maxSolutions=50;
    /**
     * Score threshold (relative to the maximum possible score) below which a candidate is rejected
     */
    private double threshold=1;
    /**
     * Allowed slack of the H-H correlation filter
     */
    private int evenRestarts=0;
    /**
     * Allowed slack of the H-C correlation filter
     */
    private int oddRestarts=0;
    /**
     * Amount of slack allowed for deviations from group shift ranges
     */
    private double shiftTolerance=1.0;
    /**
     * Initial slack of the H-H correlation filter
     */
    private int initialEvenRestarts=0;
    /**
     * Initial slack of the H-C correlation filter
     */
    private int initialOddRestarts=0;

    /**
     * Flag to enable/disable debugging output
     */
    private static boolean debug=false;
    /**
     * Best solutions found, sorted by descending likelihood
     */
    private TreeSet solutions=new TreeSet();
    /**
     * List of row-scores, used to add up total scores
     */
    private double[] rowScores;

    /**
     * Time limit for search
     */
    private static long timeLimitMs=1000*20;
    /**
     * start time of current search
     */
    private long startTime;
    /**
     * set by search if time limit was exceeded
     */
	private boolean timedOut=false;
    private long pendingTime=0;
    private long pendingCount=0;
    private int spareA=0;
    private int spareB=0;
    /**
     * Number of complete assignments found
     */
    private int solutionCount;
    /**
     * Number of atom assignments tried to find the solutions
     */
    private int stepCount;



    /**
     * Encapsulate search parameters
     * @param constraints NMRConstraints object with molecule information for search algorithm
     */
    public AssignmentSolver(NmrConstraints constraints)
    {
        // The constraint object is shared with the caller; solve() replaces its hhCache and
        // hcCache on every pass.
        this.constraints=constraints;
    }

    /**
     * Iterative wrapper around search to allow for extra evenRestarts/oddRestarts
     * @return JSONArray with all solutions sorted by average score
     */
    public final JSONArray solve()
    {
        int i=0;
        //mark begin-time, so we can shut down on time allocation exceeded
            startTime=System.currentTimeMillis();
        this.timedOut=false;

        // Each call to solve() starts again from the configured initial slack values.
        this.evenRestarts=this.initialEvenRestarts;
        this.oddRestarts=this.initialOddRestarts;

        long time=System.currentTimeMillis();
        //find solutions, increasing the number of restarts until some are found
        do
        {

            this.solutionCount=0;
            this.stepCount=0;
            solutions=new TreeSet();

            // The caches are keyed only by the atom bit mask, so one entry serves every row with
            // the same atoms. They are still rebuilt on every pass.
            if (this.constraints.hcCorrelations!=null)
            {
                this.constraints.hcCache=new TreeMap();
            }
            if (this.constraints.hhCorrelations!=null)
            {
                this.constraints.hhCache=new TreeMap();
            }
            //initialize score matrix for backwards elimination
            rowScores=new double[constraints.integralValues.length];
            // -1 marks a row with no score yet; the running average in search skips such rows.
            for (int row=0;row<constraints.integralValues.length;row++)
            {
                rowScores[row]=-1;
            }
            //set up control variables for recursion
            boolean[] openAtoms=new boolean[(constraints.protonCounts.length)];
            for (int rot=(openAtoms.length-1);rot>=0;rot--)
            {
                openAtoms[rot]=true;
            }
            //create one empty assignment list per integral
            JSONArray currentSolution = new JSONArray();
            // Row i holds the atoms assigned to integral i. Rows are filled from the last integral
            // down to 0.
            for (int idx=constraints.integralValues.length;idx>0;idx--)
            {
                currentSolution.put(new JSONArray());
            }
            // The search starts at the last integral and the highest atom index and works downward
            // in both.
            try
            {
                //start search for solutions with current setup of evenRestarts/oddRestarts
                this.search(constraints.integralValues,
                        constraints.protonCounts,
                        constraints.integralValues.length-1,
                        constraints.protonCounts.length-1,
                        openAtoms,
                        currentSolution);
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();;
            }
            //when not found, try increasing the number of restarts (and thus enlarging the search space)
            if ((i%2)==0)
                evenRestarts++;
            else
                oddRestarts++;
            // The slack grows alternately: even passes widen the H-H filter, odd passes the H-C
            // filter. The loop stops once a pass finds a solution or either slack reaches 10, so
            // initial values of 10 or more give exactly one pass.
            i++;
        } while (solutions.isEmpty() && evenRestarts<10 && oddRestarts<10);
        //convert internal Tree into JSONArray for easy use in external Javascript
        JSONArray finalSolutions=new JSONArray();
        // The set is already in descending likelihood, so the array keeps that order.
        for(Iterator iter=solutions.iterator();iter.hasNext();)
        {
            try
            {
                finalSolutions.put(((Assignment)iter.next()).toJSON());
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
        }
        return finalSolutions;
    }

    /**
     * Filter molecule solutions for compatibility with known connecting positions
     * @param remaining Index of current row for which the assignments are done
     * @param openAssignments JSON array with the atoms assigned to the current row
     * @param correlations Correlation matrix indexed by atom
     * @param inferredCorrelations Correlation matrix indexed by row
     * @param cache TreeMap which caches already computed patterns (acts as memoization table)
     * @param connect whether the assigned atoms themselves are marked in the pattern
     * @param interactionRadius Range of slack, i.e., how many mismatches are tolerated
     * @return Bit pattern of the assigned atoms, or 0 if the candidate is rejected
     */
    private long filterCandidate(int remaining,JSONArray openAssignments,byte[][] correlations, byte [][] inferredCorrelations,TreeMap cache,boolean connect, int interactionRadius)
    {
        //compute bit pattern of the atoms assigned to the current row
        long partials=0;
        try
        {
            // Bit i stands for atom i. The mask is the cache key and, when the candidate is
            // accepted, the return value. The row always holds at least one atom, so the mask is
            // never 0 and 0 can mean rejection.
            for (int idx=openAssignments.length()-1;idx>=0;idx--)
                partials|=1L<<openAssignments.getInt(idx);
        }
        catch (JSONException ex) {ex.printStackTrace();;}

        // Cache newly generated (compound) atom connectivities for later reuse
        // Can be done for filtering with both attached hydrogens and neighboring atoms
        byte[] pattern;

        // The width is the atom count of the table: hydrogen atoms in the H-H case, carbon atoms
        // in the H-C case.
        int width=correlations[0].length;
        // For H-C (connect false) the slack also grows by the carbon columns in excess of signal
        // bins, e.g. 12 carbons and 9 bins add 3.
        int maxRestarts=connect?interactionRadius:interactionRadius+(width-inferredCorrelations[0].length);
        long begin=System.currentTimeMillis();

        // The pattern depends only on the atom set, not the row, so the entry may have been built
        // for another row.
        if (cache.containsKey(partials))
        {
            pattern = (byte[]) cache.get(partials);
        }
        else
        {
            pattern=new byte[width];

            //generate common adjacency vector of atoms in partial solution (OR correlation patterns)

            try
            {
                // With connect, each assigned atom marks its own column with 2, and the distance
                // rows (4 or 2) are ORed in. cooccurrenceScore looks for columns holding both bits
                // (6).
                for (int idx=(openAssignments.length()-1);idx>=0;idx--)
                {
                    if (connect)
                        pattern[openAssignments.getInt(idx)]=2;

                    for (int col=(width-1);col>=0;col--)
                    {
                        //generate combined absolute correlation vector
                        pattern[col]|=correlations[openAssignments.getInt(idx)][col];
                    }
                }
            }
            catch (JSONException ex) {ex.printStackTrace();}
            //save newly generated correlation vector to speed up later requests
            cache.put(partials,pattern);
        }
        //Count missing/unexpected element correlation and criticize if the above is out of bounds
        int forwards=0;
        int backwards=0;
        int interestingForwards=0;
        int interestingBackwards=0;

        // backwards counts the atom columns the combined pattern touches; forwards counts those it
        // leaves empty.
        for (int idx=(width-1);idx>=0;idx--)
        {
            if (pattern[idx]!=0)
                backwards++;
            else
                forwards++;
        }
            // The same split for this row's signal table, where 1 means an observed correlation.
            for (int idx=(inferredCorrelations[0].length-1);idx>=0;idx--)
            {
                if (inferredCorrelations[remaining][idx]==1)
                    interestingBackwards++;
                else
                    interestingForwards++;
            }


        // A candidate is rejected when it has too few touched or too few empty columns compared
        // with the signal row, after the slack. For example, 5 observed correlations with slack 1
        // need at least 4 touched columns.
        if (forwards<(interestingForwards-maxRestarts) ||
            backwards<(interestingBackwards-maxRestarts))
            {
                return (long) 0;
            }
        return partials;
    }
    /**
     * Enumerative recursive search of element assignments complying with given constraints
     * @param values 1-dimensional array of remaining integral values per row
     * @param counts 1-dimensional array of proton counts per atom
     * @param row Current row to scan for assignments
     * @param atom Current column to scan for assignments
     * @param openAssignments flags of the atoms not assigned yet
     * @param currentSolution 2-dimensional array of current assignments of atoms to rows
     */
    private void search(int[] values, int[] counts, int row, int atom,boolean[] openAssignments, JSONArray currentSolution) throws JSONException
    {
        int position;
        int target;
        // The scan stops at the first atom whose proton count exceeds what is left of this
        // integral; atoms with lower indexes are not tried in this call.
        while (atom>=0 && (values[row]>=counts[atom]))
        {
			// The time limit is checked once per candidate. On timeout, every level returns after
			// undoing its own assignment, so solve() still returns the solutions kept so far.
			if ((System.currentTimeMillis()-startTime)>timeLimitMs)
			{
				this.timedOut=true;
				return;
			}
                if (!openAssignments[atom])
                {
                    atom--;
                    continue;
                }
                if (this.constraints.shiftCenters!=null &&
                    this.constraints.protonShifts!=null)
                {
                    target=atom;
                    //protons without known shift are always accepted
                    if (this.constraints.protonShifts[target]!=-9999999)
                    {
                        position=row;
                        double requestedShift=this.constraints.shiftCenters[position];
                        // The allowed deviation is half the integral width plus the tolerance. For
                        // example, width 0.4 and tolerance 1.0 accept atoms within 1.2 of the
                        // center.
                        double requestedShiftMin=Math.abs((this.constraints.shiftWidths[position]/2)+this.shiftTolerance);
                        if(!(Math.abs(requestedShift - this.constraints.protonShifts[target]) <= requestedShiftMin))
                        {
                            atom--;
                            continue;
                        }
                    }
                }
                this.stepCount++;
                // The atom is appended at the current length; the backtrack step below removes
                // this same last entry.
                position=currentSolution.getJSONArray(row).length();
                target=atom;

                openAssignments[target]=false;
                currentSolution.getJSONArray(row).put(position,target);
                //subtract number of assigned elements from value of current position group
                values[row]-=counts[target];

                if (values[row]!=0)
                {
                    //there are elements missing from current row
                    //decrease atom-counter until an open column has been found
                    target=atom;
                    // Find the next lower open atom. If none is open, target stops at 0 and the
                    // nested call skips that atom as closed.
                    while (target>0)
                    {
                        target--;
                        if (openAssignments[target])
                            break;
                    }
                    if (target>=0)
                        //continue recursion in the same row at the next column
                        this.search(values, counts, row, target, openAssignments, currentSolution);
                }
                else
                {
                    //filter and evaluate solution candidate
                    target=row;
                    JSONArray connections=currentSolution;
                    // -1 lets the candidate pass when there is no H-H table, and 0 from either
                    // filter rejects it. Otherwise the value is the atom mask, which the scores
                    // below use as the cache key.
                    long validationPattern=-1;
                    //check for proper correlation matching to neighbor atoms and hydrogen atoms
                    if (this.constraints.hhCorrelations!=null)
                        validationPattern=this.filterCandidate(target,connections.getJSONArray(target),this.constraints.noeDistances,this.constraints.hhCorrelations,this.constraints.hhCache,true,evenRestarts);
                    if (validationPattern!=(long) 0)
                        if (this.constraints.hcCorrelations!=null)
                            validationPattern=this.filterCandidate(target,connections.getJSONArray(target),this.constraints.hcLinks,this.constraints.hcCorrelations,this.constraints.hcCache,false,oddRestarts);
                    long connected=validationPattern;
                    if (connected!=(long) 0)
                    {
                        position=row;
                        JSONArray assignmentArray=currentSolution;
                        long openAtoms=connected;
                        double score=0;
                        double maxScore=0;
                        if (this.constraints.hhCache!=null)
                        {
                            //score correlation with the other rows
                            score+=cooccurrenceScore(assignmentArray,position,openAtoms);
                            maxScore+=1;
                        }
                        //compare proton count of the H-C pattern with the observed H-C correlations
                        if (this.constraints.hcCache!=null)
                        {
                            maxScore+=1;
                            // The H-C filter just above stored this mask's pattern in hcCache.
                            byte[] pattern=(byte[]) this.constraints.hcCache.get(openAtoms);
                            //get number of protons in assignment + restart-adjustments
                            int assignedCount	=0;
                            // With C carbons and B bins, adjustedCount is C - B + oddRestarts. For
                            // example, 12 carbons, 9 bins and no slack give 3.
                            int requestedCount	=pattern.length-1;
                            int signalCount		=this.constraints.hcCorrelations[0].length-1;
                            int adjustedCount=requestedCount-signalCount+this.oddRestarts;
                            //count matching bits in integer pattern
                            for (int  idx=pattern.length-1;idx>=0;idx--)
                            {
                                if (pattern[idx] == 1)
                                    assignedCount++;
                            }

                            // Subtract the bins this integral correlates with, leaving the linked
                            // carbons that no signal explains.
                            for(int idx=signalCount;idx>=0;idx--)
                            {
                                if(this.constraints.hcCorrelations[position][idx]==1)
                                    assignedCount--;
                            }
                            // Counts below the adjusted value are raised to it, so only a surplus
                            // lowers the score.
                            if (assignedCount<adjustedCount)
                                assignedCount=adjustedCount;
                            //numbers of protons within expected range?
                            score+=Math.exp(-Math.abs(assignedCount-adjustedCount)/(requestedCount+1.0));
                        }
                        // Each enabled component adds at most 1 to the score and exactly 1 to
                        // maxScore, so a row scores at most 3.
                        if (this.constraints.protonShifts!=null)
                        {
                            maxScore+=1;
                            score+=this.shiftScore(assignmentArray,position);
                        }


                        //store row score (-1 marks rows without assignment) and average over all scored rows
                        this.rowScores[position]=score;
                        // target counts the scored rows. The average covers every row assigned so
                        // far, not only this one.
                        target=0;
                        double averageRowScore=0;
                        for (int idx=rowScores.length-1;idx>=0;idx--)
                        {
                            if (this.rowScores[idx]!=-1)
                            {
                                target++;
                                averageRowScore+=this.rowScores[idx];
                            }
                        }
                        // The average must reach threshold times this row's maxScore; for example,
                        // threshold 0.8 with all three components needs 2.4. A failing average is
                        // negated so the check below rejects it, and an average of exactly 0 is
                        // rejected as well.
                        averageRowScore=averageRowScore/target;
                        //high enough on its own? (part 1 of 2)
                        this.currentScore=((averageRowScore < threshold*maxScore)?-averageRowScore:averageRowScore);

                        if (this.currentScore>0)
                            //high enough on its own? (part 2 of 2)
                        {
                            Assignment hypothesis=new Assignment(null,currentScore);
                            if (row==0)
                            {
                                //add row to solution list
                                this.solutionCount++;
                                // The copy made through the string round trip matters because
                                // currentSolution keeps changing while the search backtracks.
                                hypothesis.update(new JSONArray(currentSolution.toString()),this.currentScore);
                                //check size of solutions-treeset and replace the worst solution if the current one is better
                                if (solutions.size() >= this.maxSolutions)
                                {
                                    // The set is in descending likelihood, so last() is the
                                    // weakest kept solution. A new one that only ties with it is
                                    // not swapped in.
                                    if (this.currentScore > ((Assignment)(solutions.last())).likelihood)
                                    {
                                        solutions.pollLast();
                                        solutions.add(hypothesis);
                                    }
                                }
                                else
                                {
                                    solutions.add(hypothesis);
                                }
                            }
                            else
                            {
                                //solution is incomplete -> continue with the next row
                                row-=1;
                                //get last open atom
                                int nextAtom=counts.length;
                                // The next row starts from the highest-index atom that is still
                                // open.
                                do
                                {
                                    nextAtom--;
                                } while (nextAtom>0 && (!openAssignments[nextAtom]));

                                //continue search in the next row
                                this.search(values, counts, row, nextAtom, openAssignments, currentSolution);
                                //reset row
                                row+=1;
                            }
                        }
                    }
                }
                // Undo this iteration's assignment: reopen the atom, restore the remaining
                // integral and clear the row score, then move to the next lower atom.
                position=currentSolution.getJSONArray(row).length()-1;
                atom=(Integer)currentSolution.getJSONArray(row).remove(position);


                openAssignments[atom]=true;
                values[row]+=counts[atom];
                this.rowScores[row]=-1;
                atom--;
        }
	}

    /**
     * Average shift fit of a row's atoms. An atom inside half the integral width scores 1; beyond
     * that it loses 0.25/shiftTolerance per unit. For example, width 0.4, tolerance 1.0 and
     * deviation 0.5 give 1 - 0.25*0.3 = 0.925. The search filter keeps deviations within half
     * width plus tolerance, so each atom scores at least 0.75.
     */
    private double shiftScore(JSONArray assignmentArray,int position)
    {
        double requestedShift=this.constraints.shiftCenters[position];
        double requestedShiftWidth=this.constraints.shiftWidths[position];
        //compute score
        double score=0;
        int betas=0;
        JSONArray curAssignments=null;
        try
        {
            curAssignments =assignmentArray.getJSONArray(position);
            for (int idx=curAssignments.length()-1;idx>=0;idx--)
            {
                double currentShift = this.constraints.protonShifts[curAssignments.getInt(idx)];
                //only add up atoms with known shift
                if (currentShift!=-9999999)
                {
                    betas++;
                    double deviation = Math.abs(requestedShift - currentShift);
                    if (deviation <=(requestedShiftWidth/2))
                    {
                        //full score for being within range
                        score+=1;
                    }
                    else
                    {
                        deviation = Math.abs(deviation-(requestedShiftWidth/2));
                        score+=(1 - (0.25/this.shiftTolerance)*deviation);
                    }
                }
            }
            // A row with no known shift counts as a full match, which also avoids dividing by
            // zero.
            if (betas==0)
                return 1;
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
            return 1;
        }
        score=score/betas;
        return score;

    }

    /**
     * Scores how well this row's H-H pattern agrees with the observed correlations to every other
     * assigned row. Another row counts as a hit when it is nonzero in some column where this row's
     * pattern is 6.
     */
    private double cooccurrenceScore(JSONArray assignmentArray,int position, long openAtoms)
    { double score=0;
            //compare current assignment against already assigned atoms
            //question 1: should current position show a correlation to (current) 'open' position?
            byte left=0;
            byte right=1;
            byte[] pattern=(byte[]) this.constraints.hhCache.get(openAtoms);
            //count atom-neighbors which got the expected correlation
            int hits=0;
            int misses=0;
            int matches=pattern.length-1;
            for (int connectFlag=(assignmentArray.length()-1);connectFlag>=0;connectFlag--)
            {
                try
                {
                    if (connectFlag!=position)
                    {
                        JSONArray assignment=assignmentArray.getJSONArray(connectFlag);
                            //only consider rows which already have assignments
                            if (assignment.length()>0)
                            {
                                //check known connectivities of row with current atom
                                long patternID=0;
                                try{
                                for (int idx=assignment.length()-1;idx>=0;idx--)
                                    patternID|=(long) 1<<assignment.getInt(idx);

                                } catch (JSONException ex){ex.printStackTrace();}
                                // Every other row with atoms is a finished row that passed the H-H
                                // filter in this pass, so its mask is already cached.
                                byte[] frontier=(byte[]) this.constraints.hhCache.get(patternID);
                                boolean correlation=false;
                                for (int idx=matches;idx>=0;idx--)
                                {
                                    if (pattern[idx]==6 && frontier[idx]!=0)
                                        correlation=true;
                                }
                                if (correlation)
                                    hits++;
                                else
                                    misses++;
                                // When a result agrees with the table, hits plus half the misses
                                // changes by the same amount as score: an expected hit adds 1 to
                                // both sides, an expected absence 0.5 to both.
                                if ((this.constraints.hhCorrelations[position][connectFlag]==left) && (correlation))
                                    score-=0.5;
                                if ((this.constraints.hhCorrelations[position][connectFlag]==right) && (!correlation))
                                    score-=0.5;
                                if ((this.constraints.hhCorrelations[position][connectFlag]==right) && (correlation))
                                    score+=1;
                                if ((this.constraints.hhCorrelations[position][connectFlag]==left) && (!correlation))
                                    score+=0.5;
                            }
                        }
                } catch (JSONException ex) {ex.printStackTrace();}
            }
        // Perfect agreement gives exp(0) = 1. For example, one unexpected hit (off by 1.5) and one
        // missing expected hit (off by 1) give exp(-1.25), about 0.29.
        score=Math.exp(-Math.abs((hits + (misses/2.0)-score)/2));

        return score;
    }

    /**
     * Set the maximum number of solutions to return
     * @param maxSolutions Maximum number of solutions to return
     */
    public final void setMaxSolutions(int maxSolutions) { this.maxSolutions=maxSolutions; }
    /**
     * Set the score threshold
     * @param threshold Score threshold (relative to the maximum possible score) below which candidates are rejected
     */
    public final void setThreshold(double threshold) { this.threshold=threshold; }
    /**
     * Set the initial slack of the H-H correlation filter
     * @param evenRestarts initial slack
     */
    public final void setInitialEvenRestarts(int evenRestarts)   { this.initialEvenRestarts=evenRestarts; }
    /**
     * Set the initial slack of the H-C correlation filter
     * @param oddRestarts initial slack
     */
    public final void setInitialOddRestarts(int oddRestarts) { this.initialOddRestarts=oddRestarts; }
    /**
     * Get number of possible assignments
     * @return Number of complete assignments found for current molecule
     */
    public final int getSolutionCount()   { return this.solutionCount; }
    /**
     * Get number of steps required to obtain a solution
     * @return Number of atom assignments tried to find all solutions (size of search space)
     */
    public final int getStepCount()   { return this.stepCount; }
    /**
     * Set the amount of slack below which a shift deviation from given group-center is still accepted
     * @param requestedShiftTolerance Amount of shift slack
     */
    public final void setShiftTolerance(double requestedShiftTolerance)
    {
        // The tolerance widens the shift window in search and softens the penalty in shiftScore.
        this.shiftTolerance=requestedShiftTolerance;
    }

	public final long getStartTime()
	{
		// Set when solve() starts; callers subtract it to get the elapsed time.
		return this.startTime;
	}

	public final boolean isTimedOut()
	{
		// True when a search stopped at the time limit, in which case the solutions are partial.
		return this.timedOut;
	}
}
