/*
 * Lets one leader's key presses take effect while every worker's presses are counted as votes for
 * actions, and each epoch rates workers by how well their votes match the crowd's. input() fills
 * votes, voters, voterRec and history and runs the action only for the leader's worker.
 * timeCallback() reads those collections, scores the actions and updates weights, voteLog,
 * weightAvrg and the counters. It then may replace a leader who stopped voting and clears the four
 * collections, so each epoch starts empty.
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
import java.util.Random;

public class ChainInputMediator extends LeaderInputMediator
{
	/**
	 * Counts epochs in a row in which the leader sent no input; Integer.MAX_VALUE marks that there
	 * is no leader, and 0 is set when a leader is chosen or votes.
	 */
	int leaderAbsenceCount;
	/**
	 * The leader is replaced only when the count exceeds this, so on the sixth absent epoch in a
	 * row.
	 */
	final int absenceLimit = 5;
	
	public ChainInputMediator(int windowTime, double payrate)
	{
		super(windowTime, payrate);
		leaderAbsenceCount = Integer.MAX_VALUE;
	}
	
	/**
	 * Takes the weight of the idx-th vote stored under ked's action, times numOccur, over
	 * voterRecSize; for example weight 0.6, numOccur 2, size 3 gives 0.4.
	 */
	public double weightValue(HashMap<KeyEventDescription, Double> weights, KeyEventDescription ked, int numOccur, int voterRecSize, int idx)
	{
		return (weights.get(votes.get(ked.action).get(idx))*numOccur) / voterRecSize;
	}
	
	@Override
	public void timeCallback()
	{
		// Does nothing until all four maps exist.
		if(votes == null || weights == null || weightAvrg == null || voterRec == null)
			return;
		// alpha smooths weights: new weight is 0.9 of the old one plus 0.1 of this epoch's
		// agreement.
		double alpha = 0.9;
		// stVal is the weight given to new voters and the fallback score for votes that have no
		// weight.
		double stVal = 0.5;
		double total = 0;
		double maxVote = 0;
		KeyEventDescription ked = null;
		HashMap<String, Double> actionList = new HashMap<String, Double>();
		// First pass: an action's score is the sum of its votes' contributions.
		Iterator<Map.Entry<String, ArrayList<KeyEventDescription>>> it = votes.entrySet().iterator();
		while(it.hasNext())
		{
			double curVal = 0;
	        Map.Entry<String, ArrayList<KeyEventDescription>> pairs = it.next();
	        System.out.println("considering: " + pairs.getKey() + "=" + pairs.getValue().size());
	        for(int i = 0; i < pairs.getValue().size(); i++)
	        {
	        	KeyEventDescription kedTemp = pairs.getValue().get(i);
	        	int numOccur = 0;
	        	// numOccur counts how often this voter's record this epoch lists the action; a
	        	// record [a, b, a] gives 2 for a, out of 3.
	        	int voterRecSize = voterRec.get(kedTemp).size();
	        	for(int k = 0; k < voterRecSize; k++)
	        		if(voterRec.get(kedTemp).get(k).equals(kedTemp.action))
	        			numOccur++;
	        	
	        	//Weighted
	        	if(weights.get(pairs.getValue().get(i)) != null)
	        		curVal += weightValue(weights, kedTemp, numOccur, voterRecSize, i);
	        	else
	        		curVal += (stVal / numOccur);	
	        }
	        
	        actionList.put(pairs.getKey(), curVal);
	        
	        // Because of >=, a tie goes to the action seen later in map order.
	        if(curVal >= maxVote)
	        {
	        	ked = new KeyEventDescription("xxx", "-1", pairs.getKey(), 0L);
	        	maxVote = curVal;
	        }
	        total += curVal;
	    }
		
		System.out.println("Total: " + total);
		
		//Normalize
		Iterator<Map.Entry<String, Double>> actItr = actionList.entrySet().iterator();
		while(actItr.hasNext())
		{
			Map.Entry<String, Double> pairs = actItr.next();
			actionList.put(pairs.getKey(), pairs.getValue() / total);
		}
		
		//Add raters to 'weights'
		for(int i = 0; i < voters.size(); i++)
		{
			KeyEventDescription cur = voters.get(i);
			KeyEventDescription toAdd = new KeyEventDescription((cur.worker + "|" + cur.assignment), cur.assignment, cur.action, cur.time);
			if(voteLog.containsKey(toAdd))
			{
				Integer val = voteLog.get(toAdd);
				voteLog.put(toAdd, new Integer(val + 1));
				System.out.println("Voter " + toAdd.worker + "++ (active sessions:" + (val + 1) + ")");
			}
			else
			{
				voteLog.put(toAdd, new Integer(1));
				System.out.println("Added voter " + toAdd.worker + "! (total: " + weights.size() + ")");
			}
			if(!weights.containsKey(cur))
				weights.put(cur, new Double(stVal));	//Add new set to weights with weight of 0.5
		}
		System.out.println("'Weights' size: " + weights.size());
		
		// Loops over a copy so weights can be overwritten inside the loop, and the copy still
		// gives each old weight for smoothing.
		HashMap<KeyEventDescription, Double> weightCpy = new HashMap<KeyEventDescription, Double>(weights);
		Iterator<KeyEventDescription> itr = weightCpy.keySet().iterator();
		while(itr.hasNext())
		{
			double curAgreement = 0;
			KeyEventDescription cur = itr.next();
			// Workers with no record this epoch keep an agreement of 0, so their weight decays
			// when total > 0: 0.8 becomes 0.72.
			if(voterRec.get(cur) != null)
			{
				HashMap<String, Double> curVect = new HashMap<String, Double>();
				
				// Builds the worker's vote count for each action.
				for(int i = 0; i < voterRec.get(cur).size(); i++)
				{
					if(curVect.containsKey(voterRec.get(cur).get(i)))
						curVect.put(voterRec.get(cur).get(i), curVect.get(voterRec.get(cur).get(i)) + 1);
					else
						curVect.put(voterRec.get(cur).get(i), new Double(1));
				}
				
				//Normalize
				Iterator<Map.Entry<String, Double>> wrkItr = curVect.entrySet().iterator();
				while(wrkItr.hasNext())
				{
					Map.Entry<String, Double> pairs = wrkItr.next();
					// Turns counts into shares of the worker's own votes: [a, a, b] gives a = 2/3
					// and b = 1/3.
					curVect.put(pairs.getKey(), pairs.getValue() / voterRec.get(cur).size());
					System.out.println("New value of worker(val): " + pairs.getValue() + " | " + curVect.get(pairs.getKey()));
				}
				
				//Cosine similarity between the worker's and the crowd's vote vectors
				double dotProd = 0;
				double aNorm = 0;
				double wNorm = 0;
				
				if(curVect.size() > 0)
				{
					// Only actions in both vectors add to the dot product and both norms. For
					// crowd a = 0.75, b = 0.25 and worker a = 1.0 this gives 0.75 / (1 × 0.75) =
					// 1.0.
					Iterator<Map.Entry<String, Double>> actionItr = actionList.entrySet().iterator();
					while(actionItr.hasNext())
					{
						Map.Entry<String, Double> aPair = actionItr.next();
						Iterator<Map.Entry<String, Double>> workItr = curVect.entrySet().iterator();
						Map.Entry<String, Double> wPair = null;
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
							double userVoteWt = 0.0;
							if(curVect.containsKey(aPair.getKey()))
								userVoteWt = curVect.get(aPair.getKey());
							double crowdVoteWt = actionList.get(aPair.getKey());
							dotProd += (userVoteWt * crowdVoteWt);
							aNorm += (crowdVoteWt * crowdVoteWt);
							wNorm += (userVoteWt * userVoteWt);
						}
					}
					curAgreement = dotProd / (Math.sqrt(wNorm) * Math.sqrt(aNorm));
				}
				else
				{
					//We weren't here, yet
					curAgreement = 0;
				}
			}
			// When no action scored, weights stay the same this epoch.
			if(total > 0.0)
			{
				System.out.println("Current Agreement Level = " + curAgreement);
				// Example: old weight 0.5 and agreement 1.0 give 0.45 + 0.1 = 0.55.
				weights.put(cur, (alpha * weightCpy.get(cur)) + ((1 - alpha) * curAgreement));
				System.out.println("New weight for user: " + cur.worker + ", " + weights.get(cur));
			}
			else
			{
				System.out.println("No total");
			}
			System.out.println("NEW wt: " + cur.worker + "=" + weights.get(cur) + "\n-------------\n");
		}
		
		if(voters.size() > maxVoterSetSize)
			maxVoterSetSize = voters.size();
		
		if(metaOut != null)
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
				
				Iterator<Map.Entry<KeyEventDescription, Double>> tempItr = weights.entrySet().iterator();
				// The loop is bounded by weights.size(), which is the number of entries the
				// iterator returns.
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
		
		// The counters move on after logging, so the log shows the epoch that just ended.
		epochCount++;
		usedVotes += curTotalVotes;
		
		activeEpochs += voters.size();
		if(voters.size() > 0)
			epochsWithActivity++;
		
		//EXTRACT WEIGHT AVERAGE
		for(int i = 0; i < voters.size(); i++)
		{
			KeyEventDescription curVoter = voters.get(i);
			if(weightAvrg.get(curVoter) == null)
				weightAvrg.put(curVoter, weights.get(curVoter));
			else
				weightAvrg.put(curVoter, weightAvrg.get(curVoter) + weights.get(curVoter));
		}
		curTotalVotes = 0;
		
		// With no leader the counter stays at MAX_VALUE; if the leader voted it resets to 0,
		// otherwise it grows by one.
		if(leader == null)
		{
			leaderAbsenceCount = Integer.MAX_VALUE;
		}
		else if(voters.contains(leader))
		{
			System.out.println("The leader voted.");
			leaderAbsenceCount = 0;
		}
		else
		{
			leaderAbsenceCount++;
			System.out.println("Leader absent! (" + leaderAbsenceCount + " rounds)");
			if(leaderAbsenceCount > absenceLimit)
			{
				// If there were no votes, the leader is dropped and the next input() sender takes
				// over; otherwise a random voter from this epoch is chosen.
				if(votes.size() == 0)
				{
					prevLeader = leader;
					System.out.println("NO leader from prev to null counter -> 0");
					leader = null;
					leaderAbsenceCount = Integer.MAX_VALUE;
				}
				else
				{
					// votes is non-empty here, and every input() that adds a vote also puts its
					// sender in voters, so voters is non-empty.
					Random gen = new Random();
					prevLeader = leader;
					System.out.println("New leader from prev to rand counter -> 0");
					leader = voters.get(gen.nextInt(voters.size()));
					leaderAbsenceCount = 0;
					
					// A swap counts only when the leader changes, and leaderList holds each
					// distinct leader once.
					if(prevLeader != null && !leader.equals(prevLeader))
					{
						leaderSwaps++;
						if(!leaderList.contains(leader))
						{
							leaderCount++;
							leaderList.add(leader);
						}
					}
				}
			}
		}
		
		// This epoch's state is cleared only after every use above.
		votes.clear();
		voters.clear();
		voterRec.clear();
		history.clear();
		calcPay();
	}
	
	@Override
	public boolean input(KeyEventDescription ked)
	{
		// paid is true only for a worker's first input in the current epoch.
		boolean paid = false;
		// Input sent before the task is accepted is refused before any state changes.
		if(ked.worker.equals("UNSET"))
		{
			System.out.println("Worker attempted control without acceptign the task.");
			return false;
		}
		// After the leader was dropped, the next valid sender becomes leader at once, counted as a
		// swap if it differs from prevLeader.
		if(leader == null)
		{
			System.out.println("New leader from null counter -> 0");
			leader = ked;
			leaderAbsenceCount = 0;
			if(prevLeader != null)
			{
				if(!leader.equals(prevLeader))
				{
					leaderSwaps++;
					if(!leaderList.contains(leader))
					{
						leaderCount++;
						leaderList.add(leader);
					}
				}
				else if(!leaderList.contains(leader))
				{
					leaderCount++;
					leaderList.add(leader);
				}
			}
		}
		
		try
		{
			// A logging failure is only printed, so the vote is still counted below.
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
		curTotalVotes++;
				
		if(!voters.contains(ked))
		{
			// An empty voteLog means no epoch has registered a voter yet, so the very first sender
			// becomes leader and firstVote() runs.
			if(voteLog.size() == 0)
			{
				leader = ked;
				firstVote();
			}
			voters.add(ked);
			paid = true;
			System.err.println("NEW voter! (" + ked.worker + ")");
		}
		
		//Only the leader's input is executed
		if(ked.worker.equals(leader.worker))
		{
			ked.doAction();
			lastKeyEvent = ked;
		}
		
		ArrayList<KeyEventDescription> curList;
			
		// Copies the action's vote list, adds this vote, and puts the new list back in votes.
		if(containsAction(votes, ked.action))	
		{
			//get current array of actions
			curList = new ArrayList<KeyEventDescription>(votes.get(ked.action));
			
			//add new action
			curList.add(ked);
		}
		else
		{
			curList = new ArrayList<KeyEventDescription>(0);
			curList.add(ked);
		}
		
		//update votes
		votes.put(ked.action, curList);
		//add to voter records
		if(!voterRec.containsKey(ked))
			voterRec.put(ked, new ArrayList<String>());
		// voterRec keeps every action this sender chose this epoch, while history keeps only the
		// latest one.
		voterRec.get(ked).add(ked.action);
		//update history
		history.put(ked, ked.action);
		return paid;
	}
}
