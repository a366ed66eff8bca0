/*
 * Runs plurality voting over time windows. input records each worker's latest chosen action for
 * the current epoch. timeCallback closes the epoch: it performs the action with the most voters,
 * counts each voter's active epochs, writes per-epoch statistics and resets the epoch state.
 * votes, voters and history are shared between the two methods: input fills them and timeCallback
 * reads and then clears them. finalLog writes run totals and closes both writers, so it must come
 * after the last callback.
 */
package edu.lansarix.cs.hci;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class VoteInputMediator extends TimeWindowInputMediator {
	public VoteInputMediator(int windowTime, double payrate)
	{		
		super(windowTime, payrate);
	}	
	
	/**
	 * Closes one epoch, but returns at once while votes is null, leaving every counter untouched.
	 */
	public void timeCallback()
	{	
		if(votes == null)
			return;

		KeyEventDescription ked = null;

		System.err.println("callback");
  	    // Because maxvote starts at 0 and the test is strictly greater, an action whose list
  	    // emptied after a vote change can never win. On a tie, the action met first in map
  	    // iteration order wins; with 3 votes for each of two actions, whichever the iterator
  	    // yields first is chosen.
  	    int maxvote = 0;

	    Iterator<Map.Entry<String, ArrayList<KeyEventDescription>>> it = votes.entrySet().iterator();
	    while (it.hasNext()) {
	    	Map.Entry<String, ArrayList<KeyEventDescription>> pairs = it.next();
	    	
	        System.err.println("considering: " + pairs.getKey() + "=" + pairs.getValue().size());
	    	if(pairs.getValue().size() > maxvote)
	    		{
	    			ked = new KeyEventDescription("-1", "-1", pairs.getKey(), 0);
	    			maxvote = pairs.getValue().size();
	    		}
	    }

	    // With no votes this epoch nothing is performed, and lastKeyEvent keeps its previous
	    // value.
	    if ( ked != null )
	    {
	        ked.doAction();
	        lastKeyEvent = ked;
	    }
	         
	    // voteLog counts active epochs per voter, keyed by worker and assignment joined with a
	    // bar, so worker w1 on assignment a7 is stored as w1|a7 and reaches 2 after two epochs in
	    // which it voted; this must run before voters is cleared.
	    for(int i = 0; i < voters.size(); i++)
	    {
	    	KeyEventDescription cur = voters.get(i);
	    	KeyEventDescription toAdd = new KeyEventDescription(cur.worker + "|" + cur.assignment, cur.assignment, cur.action, cur.time);
	    	if(voteLog.containsKey(toAdd))
	    	{
	    		Integer val = voteLog.get(toAdd);
	    		voteLog.put(toAdd, new Integer(val.intValue() + 1));	 
	    		System.out.println("Voter " + toAdd.worker + "++ (active sessions:" + (val.intValue() + 1) + ")");
	    	}
	    	else
	    	{
	    		voteLog.put(toAdd, new Integer(1));
	    		System.out.println("Added voter " + toAdd.worker + "!");
	    	}
	    }	 
	    // Statistics are written only when metaOut exists, and a write failure is printed while
	    // the epoch is still closed.
	    if (metaOut != null)
	    {
		    try
		    {
		    	metaOut.write("\nEpoch #" + epochCount + "\n-------------------------\n");
		    	metaOut.write("Used Votes: " + curTotalVotes + "\n");
		    	metaOut.write("Total Votes: " + curTotalVotes + "\n");
		    	metaOut.write("Total Voters: " + voters.size() + "\n");
		    	metaOut.write("Active: ");
		    	if(voters.size() > 0)
		    		metaOut.write("Yes\n");
		    	else
		    		metaOut.write("No\n");
		    	metaOut.flush();
		    
				rawOut.write("Epoch #" + epochCount + " ending.\n");
				rawOut.flush();
			}
		    catch (IOException io)
		    {
		    	System.out.println("Writer IO Error Writing Meta-Out: " + io.getLocalizedMessage());
		    }
		    catch (Exception e)
		    {
		    	System.out.println("Writer Misc Error Writing Meta-Out: " + e.getLocalizedMessage());
		    	
		    }	    	
	    }

	    // Run totals take this epoch's numbers before the reset below, since activeEpochs and
	    // epochsWithActivity read voters.size().
	    epochCount++;
	    usedVotes += curTotalVotes;
	    activeEpochs += voters.size();
	    if(voters.size() > 0)
	       epochsWithActivity++;

	    curTotalVotes = 0;
	    votes.clear();
		voters.clear();
		history.clear();
		calcPay();
	}

	/**
	 * Returns true only for a worker's first vote in the epoch; a repeat vote moves the worker to
	 * the new action and returns false. Input from a worker marked UNSET is refused before being
	 * logged or counted.
	 */
	public boolean input(KeyEventDescription ked)
	{
	       boolean paid = false;
	       if(ked.worker.equals("UNSET")) 
	        {
		     System.out.println("Worker attempted control without acceptign the task.");
		     return false;
		    }
	        
	       try
		    {
		    	DateFormat dateFormat = new SimpleDateFormat("(MM/dd/yyyy HH:mm:ss) ");
		    	Date date = new Date();
		    	rawOut.write(dateFormat.format(date) + "[Worker: " + ked.worker + "] [Assignment: " + ked.assignment + "] - " + ked.action + "\n");
				rawOut.flush();
			}
		    catch (IOException io)
		    {
		    	System.out.println("Writer IO Error Writing Raw-Out: " + io.getLocalizedMessage());
		    }
		    catch (Exception e)
		    {
		    	System.out.println("Writer Misc Error Writing Raw-Out: " + e.getLocalizedMessage());
		    	
		    }	      

	              // totalVotes counts every accepted input, repeats included, while curTotalVotes
	              // counts distinct voters of the epoch.
	              totalVotes++;
      
		      if(voters.contains(ked)) {
		    	      // history holds the previous action, so the old vote is taken out of that
		    	      // action's list.
		      	     votes.get(history.get(ked)).remove(ked);
		      }
		      else
		      {
		        // firstVote runs only while voteLog is still empty, that is, before any closed
		        // epoch has logged a voter.
		        if(voteLog.size() == 0)
		    	    firstVote();
                voters.add(ked); 
		      	paid = true;

		      System.err.println("NEW voter! (" + ked.worker + ")");
		      
		      curTotalVotes++;
		      }

	      ArrayList <KeyEventDescription> curList;
	     
	      // The action's list is copied, extended and stored back rather than changed in place.
	      if(containsAction(votes, ked.action))
	      {
	    	   curList = new ArrayList <KeyEventDescription>(votes.get(ked.action));
	    	   curList.add(ked);
	      }
	      else
	        {
	    	  curList = new ArrayList <KeyEventDescription>(0);
	    	  curList.add(ked);
	    	}

	      votes.put(ked.action, curList);
	      // history keeps the voter's latest action, which the removal above needs on the next
	      // repeat vote.
	      history.put(ked, ked.action);
	      
	      return paid;	
		
	}	
	
	 /**
	  * Writes run totals and closes both writers, so nothing can be logged after it; write
	  * failures are printed with their stack trace.
	  */
	 public void finalLog()
	    {
		   try
     	    {
	    	 System.out.println("Printig End Statistics...");
	    	 if(metaOut == null)
	    	 {
	    		 System.out.println("Whale of a fail! Your file has magically become NULL!");
	    	 }
	    	 metaOut.write("\n\nEnding. Total epochs: " + epochCount + "\n====================\n");
	    	 metaOut.write("Total Used Votes: " + usedVotes + "\n");
	    	 metaOut.write("Total Votes: " + totalVotes + "\n");
		     metaOut.write("Total Voters: " + voteLog.size() + "\n");
		     metaOut.write("Total Epochs With Activity: " + epochsWithActivity + "\n");
		     metaOut.write("Total Active Epochs: " + activeEpochs + "\n");
		     metaOut.flush();
			 metaOut.close();
			 rawOut.close();
			}
       	   catch (IOException io)
		    {
		    	System.out.println("Writer IO Error Writing Final Meta-Out: " + io.getLocalizedMessage());
		    	io.printStackTrace();
		    }
		    catch (Exception e)
		    {
		    	System.out.println("Writer Misc Error Writing Final Meta-Out: " + e.getLocalizedMessage());
                e.printStackTrace();
		    }
	    }

	
}
