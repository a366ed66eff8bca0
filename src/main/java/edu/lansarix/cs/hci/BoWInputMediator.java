package edu.lansarix.cs.hci;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * State variables:
 * 
 * history{KED : correspondingAction}
 * votes{(action : EDList(someVoters) ) , ...}
 * weights{(user : correspondingWeight) , ...}
 *
 */
public abstract class BoWInputMediator extends LeaderTimeWindowInputMediator {

	public BoWInputMediator(int windowTime, double payrate) {
		super(windowTime, payrate);
	}
	
	@Override
	public void finalLog() {
		try {
			System.out.println("Printig End Statistics...");
			if(metaOut == null)
				System.out.println("Whale of a fail! Your file has magically become NULL!");
			
			/*
			 * Begin writing simulation stats
			 */
			
			metaOut.write("\n\nEnding. Total epochs: " + epochCount + "\n====================\n");

			/*
			 * Total stats merged here
			 */
			metaOut.write("Total Used Votes: " + usedVotes + "\n");
			metaOut.write("Total Votes: " + totalVotes + "\n");
			metaOut.write("Total Voters: " + voteLog.size() + "\n");
			metaOut.write("Max Concurrent Voters: " + maxVoterSetSize + "\n");
			metaOut.write("Total Epochs With Activity: " + epochsWithActivity + "\n");
			metaOut.write("Total Active Epochs: " + activeEpochs + "\n");
			metaOut.write("Total Number of Leaders: " + leaderCount + "\n");
			metaOut.write("Total Leader Changes: " + leaderSwaps + "\n");
			
			// If leaderCount is 0, double division yields Infinity or NaN instead of throwing.
			metaOut.write("Average Total Leader Reign: " + (double)epochsWithActivity/(double)leaderCount + "\n");
			// leaderSwaps swaps make leaderSwaps+1 terms. For example, 40 epochs with 3 swaps give
			// 10.
			metaOut.write("Average Total Leader Term Span: " + (double)epochsWithActivity/((double)leaderSwaps+1) + "\n");
			metaOut.write("Weights:: \n");
			
			System.out.println("Printing weights...");
			Iterator<Map.Entry<KeyEventDescription, Double>> tempItr = weightAvrg.entrySet().iterator();
			// The summed weight of a user is divided by the number of epochs in which they voted
			while(tempItr.hasNext())	
			{
						Map.Entry<KeyEventDescription, Double> pairs = tempItr.next();
						// weightAvrg is keyed by the voter, voteLog by the worker|assignment key,
						// so that key is rebuilt. For example, a sum of 2.4 over 4 epochs gives
						// 0.6.
						KeyEventDescription kedTemp = new KeyEventDescription(pairs.getKey().worker + "|" + pairs.getKey().assignment,
								pairs.getKey().assignment, pairs.getKey().action, pairs.getKey().time);
						
						metaOut.write("Average weight for worker (" + pairs.getKey().worker + "): " + 
								pairs.getValue()/voteLog.get(kedTemp) + 
								"{" + voteLog.get(kedTemp) + " total votes}\n");
						
						metaOut.flush();
			}
							 
					 
			// Runs while both writers are open.
			customOutput();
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

	@Override
	public void timeCallback() {
		double alpha = .9, curVal, maxvote, stVal;
		stVal = .5;
		KeyEventDescription ked = null;
		double total;
		
		if(votes == null || weights == null || weightAvrg == null) // Guard against uninitialized state
			return;
		
		System.out.println("callback");

		// Pick the action with the highest summed voter weight
		Iterator<Map.Entry<String, ArrayList<KeyEventDescription>>> it = votes.entrySet().iterator();
		maxvote = 0;
		total = 0;

		while (it.hasNext()) {
			curVal = 0;
			Map.Entry<String, ArrayList<KeyEventDescription>> pairs = it.next();
			
			System.out.println("considering: " + pairs.getKey() + "=" + pairs.getValue().size());

			for (int i = 0; i < pairs.getValue().size(); i++) {
				System.out.println("Sample: " + pairs.getValue().get(i).worker + " : " + weights.get(pairs.getValue().get(i)) + ".");
				if (weights.get(pairs.getValue().get(i)) != null) {
					curVal += weights.get(pairs.getValue().get(i));
				} else {
					curVal += stVal;
				}
			}

			// Using >= means a tie goes to the action iterated last, and an action whose summed
			// weight is 0 can still win.
			if (curVal >= maxvote) {
				// designate event to perform
				ked = new KeyEventDescription("xxx","-1",pairs.getKey(),0);
				maxvote = curVal;
			}
			total += curVal;
		}			
			
		System.out.println("Total: " + total);
			
		// Perform the winning action only if the leader did not vote this epoch
		if (!voters.contains(leader) && ked!=null) {
			ked.doAction();
			lastKeyEvent = ked;
		}

		// If we've already taken a vote, add one to this worker
		KeyEventDescription toAdd;
		KeyEventDescription cur;
		for (int i = 0; i < voters.size(); i++) {
			cur = voters.get(i);
			toAdd = new KeyEventDescription(cur.worker + "|" + cur.assignment,
						cur.assignment, cur.action, cur.time);
			
			// voteLog counts the epochs in which each worker|assignment key voted. finalLog
			// divides by this count.
			if (voteLog.containsKey(toAdd)) {
				Integer val = voteLog.get(toAdd);
				voteLog.put(toAdd, new Integer(val + 1));
				System.out.println("Voter " + toAdd.worker + "++ (active sessions:"+ (val+1) +")");
			} else {
				voteLog.put(toAdd, new Integer(1)); // First time voter
				System.out.println("Added voter " + toAdd.worker + "! (total: " + weights.size() + ")");
			}

			
			/***
			 * This keeps the weight function appropriately sized.
			 ***/
			if (!weights.containsKey(cur)) { // Do not reset a voter's weight
				// New voters start at stVal 0.5. Until then the tally above used 0.5 as a
				// fallback.
				weights.put(cur, new Double(stVal));
			}
		}		
		System.out.println("'Weights' size: " + weights.size());


		// Need to keep copy here or we'll see different versions of the
		// table
		HashMap<KeyEventDescription, Double> weightCpy = new HashMap<KeyEventDescription, Double>(weights);
		// Agreement shares come from the snapshot, so weights updated earlier in this loop never
		// feed into a later voter's curCount.
		Iterator<KeyEventDescription> itr = weightCpy.keySet().iterator();
		while (itr.hasNext()) {
			double curCount = 0;

			cur = itr.next();
			if (history.get(cur) != null) { // Only if we know how he voted
				// Determine total weight of voters who chose the same action
				for (int i = 0; i < votes.get(history.get(cur)).size(); i++) {
					curCount += weightCpy
							.get(votes.get(history.get(cur)).get(i));
				}
			}
			// Exponential moving average of the voter's agreement share
			if (total > 0) {
				// Exponential moving average with alpha 0.9: old weight 0.5 and agreement share
				// curCount/total 0.8 give 0.9*0.5 + 0.1*0.8 = 0.53. With no recorded vote the
				// share is 0, so 0.5 decays to 0.45.
				weights.put(cur, alpha * weightCpy.get(cur) + (1 - alpha)
						* (curCount / total));
				System.out.println("New weight for user: " + cur.worker + ", " + weights.get(cur));
			}
			System.out.println("NEW wt: " + cur.worker + "=" + weights.get(cur) + "\n-------------\n");
		}
			
		// The voter with the highest weight becomes the leader
		Iterator<Map.Entry<KeyEventDescription, Double>> itrW = weights.entrySet().iterator();
		double maxVal = 0;
		KeyEventDescription curLeader = leader;
		while(itrW.hasNext())
		{
			Map.Entry<KeyEventDescription, Double> pairs = itrW.next();
			// Strict > with maxVal starting at 0 keeps the current leader when every weight is 0
			// or the map is empty.
			if (pairs.getValue() > maxVal) {
				maxVal = pairs.getValue();
				curLeader = pairs.getKey();
			}
		}	
		
		leader = curLeader;
		
		if (voters.size() > maxVoterSetSize)
			maxVoterSetSize = voters.size();
		//Logging
													
			if(metaOut != null)
			{
				try {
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
					
					rawOut.write("Epoch #" + epochCount + " ending.\n");
					Iterator<Map.Entry<KeyEventDescription, Double>> tempItr = weights.entrySet().iterator();
					for(int i = 0; i < weights.size(); i++)
					{
						Map.Entry<KeyEventDescription, Double> pairs = tempItr.next();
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
			

		//INCREMENT EPOCH COUNT
		epochCount++;
		
		//Update total votes carried out
		usedVotes += curTotalVotes;
		
		//If there were workers voting in the previous window
		activeEpochs += voters.size();
		
		//if there were workers voting in the prev window
		if(voters.size() > 0)
			epochsWithActivity++;
		
		//For every voter, add their weight to the total weight for their epoch
		for(int i = 0; i < voters.size(); i++)
		{
			KeyEventDescription curVoter = voters.get(i);
			// weightAvrg holds a running sum, not an average.
			if(weightAvrg.get(curVoter) == null)
				weightAvrg.put(curVoter,weights.get(curVoter));
			else
				weightAvrg.put(curVoter,weightAvrg.get(curVoter) + weights.get(curVoter));
		}
		
		// The per-epoch state is reset only after the weight sums above have read voters.
		curTotalVotes = 0;//Reset vote count
		votes.clear();
		voters.clear();
		history.clear();
		
		//Send fees
		calcPay();
	}

	@Override
	public boolean input(KeyEventDescription ked) {
		boolean paid = false;
		
		// A rejected input is neither logged nor counted in totalVotes.
		if(ked.worker.equals("UNSET")) //Ensure worker has accepted the task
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
		catch(IOException e)
		{
			System.out.println("Writer IO Error Writing Raw-Out: " + e.getLocalizedMessage());
		}
		catch(Exception e)
		{
			System.out.println("Writer Misc Error Writing Raw-Out: " + e.getLocalizedMessage());
		}
		
		totalVotes++;
		// First check if the user exists in the system yet and has voted for this task		
		if (voters.contains(ked)) {
			// Drop the voter's previous vote; the new one is registered below
			// The action from history selects the list the earlier vote sits in. history and
			// voters are cleared together at epoch end, so an entry exists for any voter in
			// voters.
			votes.get(history.get(ked)).remove(ked);
		} else {
			// voteLog is filled only at epoch end, so during the first active epoch every new
			// voter becomes leader in turn.
			if(voteLog.size() == 0) //The first vote sets the leader
			{
				leader = ked;
				firstVote();
			}
			voters.add(ked);
			// Only a worker's first input in an epoch reports paid.
			paid=true;
			System.out.println("NEW voter! (" + ked.worker + ")");
			curTotalVotes++;
		}
		
		// The leader's input is carried out immediately
		if (ked.worker.equals(leader.worker)) {
			curTotalVotes++;
			ked.doAction();
			/*
			 * NOTE: lastKeyEvent must be set each time the action is taken (otherwise
			 * if the leader doesn't take any specific action, the magnitude and direction
			 * will stay fixed)
			 */
			lastKeyEvent = ked;
		} 
		
		//Count leader changes and newly seen leaders
		trackLeader();
		
		ArrayList<KeyEventDescription> curList;
		
		/*** Register newly received vote ***/
		if(containsAction(votes,ked.action))
		{
			curList = new ArrayList<KeyEventDescription>(votes.get(ked.action));
			curList.add(ked);
		}
		else	
		{
			curList = new ArrayList<KeyEventDescription>(0); //Note shared mem; must replace this object with new one each time for valid copy
			curList.add(ked);
		}
		
		votes.put(ked.action, curList);
		
		
		// history keeps each voter's latest action for this epoch. It is read when a vote is
		// replaced and when weights are updated.
		history.put(ked, ked.action);
		System.out.println("History updated!");
		return paid;
	}
	
	/**
	 * Overridden by the subclass.
	 */
	public void customOutput() {
		return;
	}
}
