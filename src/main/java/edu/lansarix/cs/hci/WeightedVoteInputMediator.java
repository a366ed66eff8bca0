/*
 * Runs weighted voting over time windows. input records each worker's latest action for the
 * current epoch. timeCallback scores each action as the sum of its voters' weights, performs the
 * highest-scoring action, and moves every known worker's weight toward the share of weight that
 * agreed with them. weights persists across epochs, while votes, voters and history are cleared
 * each time. weightAvrg sums each voter's weight per active epoch so that finalLog can print
 * averages before closing both writers.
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

public class WeightedVoteInputMediator extends TimeWindowInputMediator{	
	
	public WeightedVoteInputMediator(int windowTime, double payrate)
	{		
		super(windowTime, payrate);
	}
	
	/**
	 * Does nothing while votes, weights or weightAvrg is null.
	 */
	public void timeCallback()
	{
	    if(votes == null)
	    	return;
	    if(weights == null || weightAvrg == null)
	    	return;

	    // Each epoch, alpha keeps 90% of a weight; stVal is the weight used for a worker not yet
	    // in weights.
	    double alpha = 0.9; /* decay */
	    double stVal = 0.5;

	    double maxvote = 0.0;
  	    KeyEventDescription ked = null;

  	   double total = 0.0;

  	    Iterator<Map.Entry<String, ArrayList<KeyEventDescription>>> it = votes.entrySet().iterator();

	    while (it.hasNext()) {
	    	double curVal = 0;

	    	Map.Entry<String, ArrayList<KeyEventDescription>> pairs = it.next();
	          System.err.println("considering: " + pairs.getKey() + "=" + pairs.getValue().size());

	        // Scores the action. For example, two voters weighted 0.5 and 0.7 give 1.2, and a lone
	        // unknown voter on another action gives 0.5, so total is 1.7 and the first action
	        // wins.
	        for(int i = 0; i < pairs.getValue().size(); i++)
	        {
	          System.out.println("Sample: " + pairs.getValue().get(i).worker + " : " + weights.get(pairs.getValue().get(i)) + ".");

	          if(weights.get(pairs.getValue().get(i)) != null)
	        	  curVal += weights.get(pairs.getValue().get(i));
	          else
	        	  curVal += stVal;
	        }
	        
	    	// Because the test is strictly greater, ties go to the action met first in iteration
	    	// order, and an action with no voters left scores 0 and cannot win.
	    	if(curVal >  maxvote)
	    		{
	    		    ked = new KeyEventDescription("-1", "-1", pairs.getKey(), 0);
	    			maxvote = curVal;
	    		}

	    	  total += curVal;

	    }
	    
	          System.out.println("Total: " + total);

	    if(ked != null)
	    {
	    	  ked.doAction();
	    	 lastKeyEvent = ked;
		          System.out.println("Action performed: " + ked.action);
	    
	    }
	    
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
	    		System.out.println("Added voter " + toAdd.worker + "! (total: " + weights.size() + ")");
	   
	    	}
	    	// New voters get stVal here so that the weight update below covers them.
	    	if(!weights.containsKey(cur))
	    		weights.put(cur, new Double(stVal));
	    }	 
	   
	    // The update reads from this snapshot, so every new weight is computed from the others'
	    // pre-update weights, and weights can be written while the copy is iterated.
	    HashMap <KeyEventDescription, Double> weightCpy = new HashMap<KeyEventDescription, Double>(weights);
      
	    Iterator<KeyEventDescription> itr = weightCpy.keySet().iterator();
	   	    
	    while(itr.hasNext())
	    {
	    	double curCount = 0.0;
	    	
	    	KeyEventDescription cur = itr.next();
	    
	    	// curCount is the summed weight of everyone, this worker included, who voted for the
	    	// same action as this worker this epoch. A known worker who did not vote gets 0, so
	    	// when total is positive its weight decays by alpha: 0.5 becomes 0.45.
	    	if(history.get(cur) != null)
	    	{
	    		for(int i = 0; i < votes.get(history.get(cur)).size(); i++)
	    			curCount += weightCpy.get(votes.get(history.get(cur)).get(i));
	    	}
	    
	    	// The new weight is 0.9 times the old one plus 0.1 times the agreeing share. With the
	    	// numbers above, a 0.5 worker on the winning action gets 0.45 + 0.1 × 1.2/1.7 ≈
	    	// 0.5206. When total is 0, no weight changes.
	    	if(total > 0)
	    		weights.put(cur, alpha * weights.get(cur) + (1 - alpha) * (curCount / total));   
	    	System.err.println("NEW wt: " + cur.worker + "=" + weights.get(cur) + "\n-------------\n");	    	
	      
	    }
	    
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
			       //print current weights
			    Iterator<Map.Entry<KeyEventDescription, Double>> tempItr = weights.entrySet().iterator();
					    
			    // Writes every stored weight, not only this epoch's voters, by stepping the
			    // iterator once per entry.
			    for(int i = 0; i < weights.size(); i++)
			    {
			       Map.Entry<KeyEventDescription, Double> pairs = tempItr.next(); 
			       rawOut.write("Weight for worker (" + pairs.getKey().worker + "): " + pairs.getValue() + "\n");				    	
			    }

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

	    epochCount++;
	    usedVotes += curTotalVotes;
	    activeEpochs += voters.size();
	    if(voters.size() > 0)
	       epochsWithActivity++;	
	    
	    /* add in totals */
	    for(int i = 0; i < voters.size(); i++)
	    {
	    	KeyEventDescription curVoter = voters.get(i);
	    	
	    	if(weightAvrg.get(curVoter) == null)	    	
	    		weightAvrg.put(curVoter, weights.get(curVoter));	    				
	    	else
	    		weightAvrg.put(curVoter, weightAvrg.get(curVoter) + weights.get(curVoter));	    				
	    }
	    
	    curTotalVotes = 0;
	    votes.clear();
		voters.clear();
		history.clear();
		calcPay();	
	}
						
	/**
	 * Returns true only for a worker's first vote in the epoch; later votes move the worker to the
	 * new action. Input from a worker marked UNSET is refused before being logged or counted.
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

	       totalVotes++;

	      // A repeat voter's earlier vote is removed from the list of the action that history
	      // recorded for it.
	      if(voters.contains(ked)) {
	    	  votes.get(history.get(ked)).remove(ked);
	      }
	      else
	      {
	       // firstVote runs only while voteLog is empty, before any closed epoch has logged a
	       // voter.
	       if(voteLog.size() == 0)
	    	   firstVote();
	       voters.add(ked); 
	      	paid = true;
	      System.err.println("NEW voter! (" + ked.worker + ")");
	      curTotalVotes++;
	      }

	      ArrayList <KeyEventDescription> curList;
	     
	      // The list is copied, extended and stored back rather than changed in place.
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
	      history.put(ked, ked.action);
	      
	      return paid;	
	}
	
	 /**
	  * Writes run totals and average weights, then closes both writers, so nothing can be logged
	  * after it.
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
		     metaOut.write("Weights:: \n");
		     /* Print each worker's average weight */
		     System.out.println("Printing weights...");
		     Iterator<Map.Entry<KeyEventDescription, Double>> tempItr = weightAvrg.entrySet().iterator();
		    					    
		     while(tempItr.hasNext())
		     {
		    	   Map.Entry<KeyEventDescription, Double> pairs = tempItr.next(); 
		    	   // voteLog is keyed by worker and assignment joined with a bar, so the key is
		    	   // rebuilt to find the active-epoch count. Sums of 0.52 and 0.54 over 2 epochs
		    	   // print 0.53.
		    	   KeyEventDescription kedTemp = new KeyEventDescription(pairs.getKey().worker + "|" + pairs.getKey().assignment, pairs.getKey().assignment, pairs.getKey().action, pairs.getKey().time);
		    	   metaOut.write("Average weight for worker (" + pairs.getKey().worker + "): " + (pairs.getValue() / voteLog.get(kedTemp)) + "\n");				    	
		     }
			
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
