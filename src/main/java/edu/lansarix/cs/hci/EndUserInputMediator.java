/*
 * Lets only the leader's inputs take effect, while every input is still logged and recorded as a
 * vote. The first voter seen while voteLog is empty becomes the leader. Workers whose id contains
 * "special" are set to a weight of 2.0, and trackLeader is called after each accepted input.
 */
package edu.lansarix.cs.hci;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class EndUserInputMediator extends LeaderInputMediator{

    public EndUserInputMediator(int windowTime, double payrate) {
        super(windowTime, payrate);
    }

    /**
     * Scales the weight of the idx-th event in this action's votes list by numOccur /
     * voterRecSize, so a weight of 2.0 with 2 of 4 gives 1.0. That entry must have a weight,
     * because unboxing a missing one throws NullPointerException.
     */
    public double weightValue(HashMap<KeyEventDescription,Double> weights, KeyEventDescription ked, int numOccur, int voterRecSize,int idx)
    {
        return weights.get(votes.get(ked.action).get(idx)) * numOccur / voterRecSize;
    }
    
    @Override
    public boolean input(KeyEventDescription ked) {
        
        boolean paid = false;

        if(ked.worker.equals("UNSET"))
        {
            System.out.println("Worker attempted control without acceptign the task.");
            return false;
        }
     
        // write the item to the raw log
        try
        {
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
                // The first voter is stored as leader before firstVote runs.
                leader = ked;
                firstVote();
            }

            voters.add(ked);
            paid = true;
            System.err.println("NEW voter! ("+ked.worker+")");
        }
        // special end users get a fixed high weight
        double endUserSetVal = 2.0;
        // Set on every input from such a worker, so this value replaces whatever an epoch update
        // computed.
        if(ked.worker.contains("special"))
        {
            weights.put(ked, endUserSetVal);
        }
        
        // Only the leader's input is performed and becomes lastKeyEvent; other inputs are still
        // recorded as votes below.
        if(ked.worker.equals(leader.worker))
        {
            ked.doAction();
            lastKeyEvent = ked;
        }
        
        trackLeader();
        
        //add the action and worker to the votes object.
        ArrayList<KeyEventDescription> curList;
    
        if(containsAction(votes, ked.action))
        {
            curList = new ArrayList<KeyEventDescription>(votes.get(ked.action));
            curList.add(ked);
        }
        else
        {
            curList = new ArrayList<KeyEventDescription>(0);
            curList.add(ked);
        }
    
        votes.put(ked.action, curList);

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
