/*
 * Mediates votes from many workers and carries out every accepted input at once, while scoring how
 * closely each worker agrees with the crowd. input logs each event and registers new voters. It
 * also appends the action to the per-action votes lists and to the per-worker voterRec record.
 * timeCallback runs once per epoch and turns those lists into a normalized crowd distribution over
 * actions. It then blends each worker's old weight with its cosine agreement against that
 * distribution, writes epoch summaries and clears the per-epoch state. finalLog writes session
 * totals and per-worker average weights and closes both writers, so it must run last.
 */
package edu.lansarix.cs.hci;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EchoInputMediator extends BoWInputMediator {

    /**
     * Per-epoch record of the action strings each voter sent, in arrival order. Duplicates are
     * kept so that counts can be taken from it. It is filled by input and emptied at the end of
     * timeCallback and by restart.
     */
    HashMap<KeyEventDescription,ArrayList<String>> voterRec = null;
    
    /**
     * Builds voterRec after the superclass is set up; until it exists, timeCallback returns
     * without doing anything.
     */
    public EchoInputMediator(int windowTime, double payrate)
    {
        super(windowTime, payrate);
        voterRec = new HashMap<KeyEventDescription, ArrayList<String>>();
    }
    
    /**
     * Writes session-wide totals to metaOut, then one average weight per entry of weightAvrg, and
     * closes both writers, so any later write to them fails. Errors are printed to standard output
     * rather than thrown.
     */
    @Override
    public void finalLog() 
    {
        try
        {
            System.out.println("Printig End Statistics...");
            
            if(metaOut == null)
            {
                System.out.println("Whale of a fail! Your file has magically become NULL!");
            }
            
            // printing aggregate session statistics to file
            metaOut.write("\n\nEnding. Total epochs: " + epochCount + "\n====================\n");
            metaOut.write("Total Used Votes: " + usedVotes + "\n");
            metaOut.write("Total Votes: " + totalVotes + "\n");
            metaOut.write("Total Voters: " + voteLog.size() + "\n");
            metaOut.write("Max Concurrent Voters: " + maxVoterSetSize + "\n");
            metaOut.write("Total Epochs With Activity: " + epochsWithActivity + "\n");
            metaOut.write("Total Active Epochs: " + activeEpochs + "\n");
            metaOut.write("Weights:: \n");
            
            System.out.println("Printing weights...");
            
            // iterate through to average the weights
            Iterator<Map.Entry<KeyEventDescription, Double>> tempItr = weightAvrg.entrySet().iterator();
            
            while(tempItr.hasNext())
            {
                Map.Entry<KeyEventDescription,Double> pairs = tempItr.next();
                // voteLog is keyed by a copy whose worker is "worker|assignment", so that key is
                // rebuilt here for the lookup. The weightAvrg sum and the voteLog count both grow
                // once per epoch the voter appears in, so the quotient is a mean: weights 0.5 and
                // 0.55 over two epochs give 1.05 / 2 = 0.525.
                KeyEventDescription kedTemp = new KeyEventDescription((pairs.getKey().worker+"|"+pairs.getKey().assignment), pairs.getKey().assignment, pairs.getKey().action, pairs.getKey().time);
                
                // get and write the weight to stats file
                metaOut.write("Average weight for worker (" + pairs.getKey().worker + "): " + (pairs.getValue()/voteLog.get(kedTemp)) + "\n");
            }
            
            // close the writers
            metaOut.flush();
            metaOut.close();
            rawOut.close();
        }
        catch(IOException e)
        {
            System.out.println("Writer IO Error Writing Final Meta-Out: " + e.getLocalizedMessage());
            e.printStackTrace(System.out);
        }
        catch(Exception e)
        {
           System.out.println("Writer Misc Error Writing Final Meta-Out: " + e.getLocalizedMessage());
           e.printStackTrace(System.out);
        }
    }
    
    /**
     * Ends one epoch; returns at once if any of the four maps has not been built yet.
     */
    @Override
    public void timeCallback() {
        if(votes == null || weights == null || weightAvrg == null || voterRec == null)
        {
            return;
        }
        
        // alpha is the share of the old weight kept each epoch; stVal is both the starting weight
        // of a newly seen voter and the numerator used for entries that have no weight yet.
        double alpha = .9;
        double stVal = 0.5;
        
        System.out.println("callback");
        double total = 0;
        double maxVote = 0;
        // Crowd distribution: each action maps to its summed support, which is later divided by
        // the total so that the values add up to 1.
        HashMap<String,Double> actionList = new HashMap<String,Double>();
        
        for(Iterator<Map.Entry<String,ArrayList<KeyEventDescription>>> it = votes.entrySet().iterator(); it.hasNext();)
        {
            double curVal = 0.0;
            Map.Entry<String,ArrayList<KeyEventDescription>> pairs = it.next();
            System.out.println("considering: " + pairs.getKey() + "=" + pairs.getValue().size() );
            for(int i = 0; i < pairs.getValue().size(); i++)
            {
                KeyEventDescription kedTemp = pairs.getValue().get(i);
                System.out.println("Sample: " + pairs.getValue().get(i).worker + " : " + weights.get( pairs.getValue().get(i) ) + ".");
                int numOccur = 0;
                // The voter's own record in voterRec gives how often it chose this action; a
                // record of [L, L, R] checked for an L vote gives numOccur 2 and voterRecSize 3.
                int voterRecSize = voterRec.get(kedTemp).size();
                // count number of times pairs.getKey() shows up in voterRec.
                for(int k = 0; k < voterRecSize; k++)
                {
                    if(voterRec.get(kedTemp).get(k).equals(kedTemp.action))
                       numOccur++;
                }
                
                // A weighted voter adds the share of its epoch votes that went to this action, 2/3
                // in the example above, once for each of its entries in this list. An unweighted
                // one adds stVal divided by its count, 0.5 / 2 = 0.25.
                if(weights.get(pairs.getValue().get(i)) != null)
                      curVal += ((double)numOccur/voterRecSize);
                else
                      curVal += ( stVal / numOccur );
            }
            actionList.put(pairs.getKey(), curVal);
            if(curVal>=maxVote)
                maxVote = curVal;
            total += curVal;     
        }
        System.out.println("Total: "+ total);
        //renormalize
        Iterator<Map.Entry<String, Double>> actItr = actionList.entrySet().iterator();
            // Each action's support is divided by the epoch total, so supports 1.6 and 0.4 become
            // 0.8 and 0.2. Replacing the value of an existing key does not change the map's
            // structure, so the iterator stays valid.
            while(actItr.hasNext())
            {
                Map.Entry<String,Double> pairs = actItr.next();
                actionList.put(pairs.getKey(), pairs.getValue()/total);
            }

        // Each voter of this epoch gets one more count in voteLog under a worker|assignment copy,
        // and gets a starting weight of stVal if it has none yet.
        for(int i = 0; i < voters.size(); i++)
        {
            KeyEventDescription cur = voters.get(i);

            // copy cur to a new KED keyed by worker|assignment for the vote log
            KeyEventDescription toAdd = new KeyEventDescription((cur.worker+"|"+cur.assignment), cur.assignment, cur.action, cur.time);

            // add new voter to vote log or increment contributions for existing voter
            if(voteLog.containsKey(toAdd))
            {
                Integer val = voteLog.get(toAdd);
                voteLog.put(toAdd, new Integer(val.intValue()+1)); // add another contribution
                System.out.println("Voter " + toAdd.worker + "++ (active sessions:"+(val.intValue()+1)+")");
            }
            else
            {
                voteLog.put(toAdd, new Integer(1)); // we have the first contribution
                System.out.println("Added voter "+ toAdd.worker + "! (total: "+weights.size()+")");
            }

            if(!weights.containsKey(cur))
            {
                weights.put(cur, new Double(stVal));
            }
         }
        
        System.out.println("'Weights' size: " + weights.size());

        // build the hashmap for the new weight calcs
        HashMap<KeyEventDescription,Double> weightCpy = new HashMap<KeyEventDescription,Double>(weights);

        // iterate through weight list and find agreement with pervasive action
        Iterator<KeyEventDescription> itr = weightCpy.keySet().iterator();
        
        // Weights are rewritten while walking weightCpy, a snapshot taken before this loop, so
        // each update reads the weight as it stood before this epoch's changes.
        while(itr.hasNext())
        {
            double curAgreement = 0.0;
            KeyEventDescription cur = itr.next();

            // check if user is in our history. if they are not in the history, they have not voted.
            if(voterRec.get(cur) != null)
            {
                // start building the normalized dependent vector
                HashMap<String,Double> curVect = new HashMap<String,Double>();
                // Counts each action in this worker's record, then divides each count by the
                // record length, so [L, L, R] becomes L = 2/3 and R = 1/3.
                for(int i = 0; i < (voterRec.get(cur)).size(); i++)
                {
                    // add vote, or increment vote count
                    if(curVect.containsKey( voterRec.get(cur).get(i)))
                        curVect.put(voterRec.get(cur).get(i), (curVect.get(voterRec.get(cur).get(i))+1));
                    else
                        curVect.put(voterRec.get(cur).get(i), new Double(1.0));
                }
                System.out.println("ActionList size = "+actionList.size());
                System.out.println("CurrentVector size = "+curVect.size());
                //normalize
                Iterator<Map.Entry<String, Double>> wrkItr = curVect.entrySet().iterator();
                while(wrkItr.hasNext())
                {
                    Map.Entry<String,Double> pairs = wrkItr.next();
                    curVect.put(pairs.getKey(), pairs.getValue()/voterRec.get(cur).size());
                    System.out.println("New value of worker(val): " + pairs.getValue() + " | " + curVect.get(pairs.getKey()));
                }
                double dotProd = 0.0;
                double aNorm = 0.0;
                double wNorm = 0.0;
                //calculate the cos angle
                // need to check that they have recorded votes.
                if(curVect.size() > 0)
                {
                    // Cosine similarity over only the actions this worker voted for, since crowd
                    // actions absent from curVect add nothing to the dot product or to either
                    // norm. With L = 2/3 and R = 1/3 against a crowd of 0.8 and 0.2, the dot
                    // product is 0.6, the norms are 0.745 and 0.825, and the agreement is about
                    // 0.976.
                    Iterator<Map.Entry<String, Double>> actionItr = actionList.entrySet().iterator();
                    while(actionItr.hasNext())
                    {
                        Map.Entry<String,Double> aPair = actionItr.next();
                        Iterator<Map.Entry<String, Double>> workItr = curVect.entrySet().iterator();
                        Map.Entry<String,Double> wPair = null;
                        while(workItr.hasNext())
                        {
                            wPair = workItr.next();
                            if(wPair.getKey().equals(aPair.getKey()))
                                break;
                            else
                                wPair = null;
                        }
                        if(wPair != null)
                        {
                            double userVoteWt = 0;
                            if(curVect.containsKey(aPair.getKey()))
                                userVoteWt = curVect.get(aPair.getKey());
                            double crowdVoteWt = actionList.get(aPair.getKey());
                            dotProd += userVoteWt*crowdVoteWt;
                            aNorm += crowdVoteWt*crowdVoteWt;
                            wNorm += userVoteWt*userVoteWt;
                            System.out.println("PASS");
                        }
                    }
                    curAgreement = dotProd/(Math.sqrt(wNorm)*Math.sqrt(aNorm));
                }
                else
                {
                    curAgreement = 0;
                }
            }
            // Moving average: new = 0.9 * old + 0.1 * agreement. A weight of 0.5 with agreement
            // 0.976 moves to about 0.548. A worker in weights who sent nothing this epoch has
            // agreement 0 and decays from 0.5 to 0.45. When the epoch had no support at all,
            // weights are left unchanged.
            if(total > 0)
            {
                    System.out.println("Current Agreement Level = " + curAgreement);
                    weights.put(cur, (alpha * weightCpy.get(cur) + (1-alpha) * curAgreement));
                    System.out.println("New weight for user: " + cur.worker + ", " + weights.get(cur));
            }
            else
                System.out.println("No total");
            System.out.println("NEW wt: " + cur.worker + "=" + weights.get(cur) + "\n-------------\n");
        }// end while loop
        
        // check whether we have achieved a new max
        if(voters.size() > maxVoterSetSize)
            maxVoterSetSize = voters.size();

        // write a quick summary in the meta-out file for each epoch
        if(metaOut != null)
        {
            // Writes a per-epoch summary to metaOut, then every current weight to rawOut; a failed
            // write is printed and the epoch still completes.
            try
            {
                metaOut.write("\nEpoch #" + epochCount + "\n-------------------------\n");
                metaOut.write("Used Votes: " + curTotalVotes + "\n");
                metaOut.write("Total Votes: " + curTotalVotes + "\n");
                metaOut.write("Total Voters: " + voters.size() + "\n");
                metaOut.write("Active: ");

                if(voters.size() > 0)
                {
                   metaOut.write("Yes\n");
                }
                else
                {
                   metaOut.write("No\n");
                }
                metaOut.flush();

                // the epoch has just concluded, so print weights
                rawOut.write("Epoch #" + epochCount + " ending.\n");

                // get the number of weights that are recorded so we can print the appropriate number
                Iterator<Map.Entry<KeyEventDescription, Double>> tempItr = weights.entrySet().iterator();
                // The iterator is advanced exactly weights.size() times, which visits each entry
                // once.
                for(int i = 0; i < weights.size(); i++)
                {
                    Map.Entry<KeyEventDescription,Double> pairs = tempItr.next();
                    rawOut.write("Weight for worker (" + pairs.getKey().worker + "): " + pairs.getValue() + "\n");
                }

                rawOut.flush();
            }
            catch(IOException e)
            {
                System.out.println("Writer IO Error Writing Meta-Out: " + e.getLocalizedMessage());
            }
            catch(Exception e)
            {
               System.out.println("Writer Misc Error Writing Meta-Out: " + e.getLocalizedMessage());
            }
        }
        
        // activeEpochs grows by the number of voters, so it sums voters across epochs, while
        // epochsWithActivity counts the epochs that had at least one voter.
        epochCount++;
        usedVotes += curTotalVotes;
        activeEpochs += voters.size();
        if(voters.size() > 0)
            epochsWithActivity++;

        // accumulate this epoch's weights for the final averages
        for(int i = 0; i < voters.size(); i++)
        {
            KeyEventDescription curVoter = voters.get(i);

            // weightAvrg keeps a running sum of each voter's updated weight, one addition per
            // epoch it voted in; finalLog divides that sum by the voteLog count.
            if(weightAvrg.get(curVoter) == null)
            {
                weightAvrg.put(curVoter, weights.get(curVoter));
            }
            else
            {
                weightAvrg.put(curVoter, (weightAvrg.get(curVoter) + weights.get(curVoter)));
            }
        }
        
        // Empties the per-epoch state so the next epoch's votes, voters and records start fresh;
        // weights, voteLog and weightAvrg carry over.
        curTotalVotes = 0;
        votes.clear();
        voters.clear();
        voterRec.clear();
        history.clear();
        
        // calculate how much to pay out
        calcPay();
    }

    /**
     * Besides the superclass reset, empties voterRec so that records from an abandoned epoch do
     * not feed the next weight update.
     */
    @Override
    public void restart()
    {
        super.restart();
        voterRec.clear();
    }

    /**
     * Returns true only when ked was not already in voters, that is, for a worker's first accepted
     * input of the epoch. Every accepted input is performed immediately, whatever the vote.
     */
    @Override
    public boolean input(KeyEventDescription ked) {
        
        boolean paid = false;

        // Events from the worker id "UNSET" are rejected before anything is performed, logged or
        // counted.
        if(ked.worker.equals("UNSET"))
        {
            System.out.println("Worker attempted control without acceptign the task.");
            return false;
        }
        
        // do the operation NOW!
        ked.doAction();
        lastKeyEvent = ked;
        
        // write the item to the raw log
        try
        {
            // The line is written with a timestamp prefix, worker, assignment and action; a failed
            // write is printed and the vote is still counted.
            DateFormat dateFormat = new SimpleDateFormat("(MM/dd/yyyy HH:mm:ss) ");
            Date date = new Date();
            
            rawOut.write(dateFormat.format(date)+"[Worker: " + ked.worker + "] [Assignment: "+ked.assignment+"] - " + ked.action+"\n");
            rawOut.flush();
        }
        catch(IOException e)
        {
            System.out.println("Writer IO Error Writing Raw-Out: " + e.getLocalizedMessage());
        }
        catch(Exception e)
        {
           System.out.println("Writer Misc Error Writing Raw-Out: " + e.getLocalizedMessage());
        }
        
        totalVotes++;
        curTotalVotes++;

        
        // add them to list of voter ids if they have not yet been recorded
        if(!voters.contains(ked))
        {
            // first vote (of the experiment or hit?)
            if(voteLog.size() == 0)
            {
                // firstVote runs only while voteLog is still empty, which holds until some epoch
                // ends with voters.
                firstVote();
            }
            
            voters.add(ked);
            paid = true;
            System.err.println("NEW voter! ("+ked.worker+")");
        }
        
        //add the action and worker to the votes object.
        ArrayList<KeyEventDescription> curList;
    
        if(containsAction(votes, ked.action))
        {
            // A new list with the old entries plus this event replaces the action's list in votes.
            curList = new ArrayList<KeyEventDescription>(votes.get(ked.action));
            curList.add(ked);
        }
        else
        {
            curList = new ArrayList<KeyEventDescription>(0);
            curList.add(ked);
        }
    
        votes.put(ked.action, curList);

        // The voterRec entry is created on first use; each input appends its action, so repeated
        // actions are counted later.
        if(!voterRec.containsKey(ked))
        {
            voterRec.put(ked, new ArrayList<String>());
        }
        
        voterRec.get(ked).add(ked.action);
        history.put(ked, ked.action);
        System.out.println("History updated!");
        
        return paid;
    }
    
}
