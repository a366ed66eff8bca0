package edu.lansarix.cs.hci;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Leader variant of the mediator. It posts the crowd's top action only while the leader is not
 * voting. After each epoch, the worker with the highest weight becomes leader.
 */
public class StickyLeaderInputMediator extends LeaderInputMediator{

	double totalDeltaWeight = 0;
	/**
	 * shield is the fraction of a drop in the leader's weight that is held back. Increases are
	 * capped at 0.5.
	 */
	double shield = 0.3;
	HashMap<KeyEventDescription, ArrayList<String>> voterRec = null;
	HashMap<KeyEventDescription,Double> voterAgreement = null;
	
	public StickyLeaderInputMediator(int windowTime, double payrate) {
		super(windowTime, payrate); //calls superclass constructor
		// These fields hide the superclass fields but refer to the same maps. Clearing voterRec
		// here clears the superclass's map as well.
		voterRec = super.voterRec;
		voterAgreement = super.voterAgreement;
	}	
	
	/***
	 * Run each epoch -> Finishes processing votes
	 */
	public void timeCallback() {
		if((votes == null) || (weights == null) || (weightAvrg == null) || (voterRec == null)) {
			return;
		}
		
		double alpha = 0.9;
		double stVal = 0.5;		/*Starting value for new users*/
		
		//Get total agreement of current voters on an action
		double total = 0;
		double maxVote = 0;
		KeyEventDescription ked = null;
		HashMap<String, Double> actionList = new HashMap<String, Double>();
		for(Iterator<Map.Entry<String,ArrayList<KeyEventDescription>>> it = votes.entrySet().iterator(); it.hasNext(); ) { //For each action
			//   curVal = agreement on current action
			double curVal = 0;
			
			Map.Entry<String,ArrayList<KeyEventDescription>> pairs = it.next();
			
			for(int i=0; i<pairs.getValue().size(); i++) { //For every current action voter
				//Get the agreement level by iterating over all complete epochs the voter has been apart of
				//  Increase your agreement for each time your vote matched the action voted
				KeyEventDescription kedTemp = pairs.getValue().get(i);
				
				//Prepare weight and iterate
				int numOccur = 0;
				// Every voter in votes needs an entry in voterRec.
				int voterRecSize = voterRec.get(kedTemp).size(); 	//No. of complete epochs voter has been apart of
				for(int k=0; k<voterRecSize; k++) {
					if(voterRec.get(kedTemp).get(k).equals(kedTemp.action)) {
						numOccur++;
					}
				}
				
				//Currently counts as one vote
				if(weights.get(pairs.getValue().get(i)) != null) {
					curVal += ((double) numOccur/voterRecSize);
				}
				else {
					curVal += (stVal)/numOccur;
				}
			}
			
			actionList.put(pairs.getKey(), curVal);
			System.out.println("curVal for " + pairs.getKey() + " = " + curVal);
			
			//Store the action but with the key changed
			if(curVal >= maxVote) {
				// Because the test is >=, a tie goes to whichever action comes later in HashMap
				// order. Only the action field of this placeholder event matters.
				ked = new KeyEventDescription("xxx", "-1", pairs.getKey(), 0);
				maxVote = curVal;
			}
			
			total+=curVal;
		}
		
		
		//Normalize?
		//for every action, divide agreement level (curVal) on that action / total
		System.out.println("Total: " + total);
		for(Iterator<Map.Entry<String,Double>> actItr = actionList.entrySet().iterator(); actItr.hasNext(); ) {
			Map.Entry<String,Double> pairs = actItr.next();
			actionList.put(pairs.getKey(), pairs.getValue()/total);
		}
		
		//Post the chosen key event
		if(!voters.contains(leader) && (ked != null)) {
			ked.doAction();
			lastKeyEvent = ked;
		}
		
		for(int i=0; i<voters.size(); i++) {
			KeyEventDescription cur = voters.get(i);
			
			KeyEventDescription toAdd = new KeyEventDescription(cur.worker+"|"+cur.assignment, cur.assignment, cur.action, cur.time);
			
			//Remember that this worker has voted on that action in a row
			if(voteLog.containsKey(toAdd)) {
				Integer val = voteLog.get(toAdd);
				voteLog.put(toAdd, new Integer(val+1));
				System.out.println("Voter " + toAdd.worker + "++ (active sessions:" + (val+1) + ")");
			}
			else {
				voteLog.put(toAdd, new Integer(1));
				System.out.println("Added voter " + toAdd.worker + "! (total: " + weights.size() + ")");
			}
			
			//Add vote		Update number of user votes and votes for this action
			if(!weights.containsKey(cur)) {
				weights.put(cur, new Double(stVal));
			}
		}
		System.out.println("'Weights' size: " + weights.size());
		
		
		//Update each known worker's weight from their agreement with the crowd
		HashMap<KeyEventDescription, Double> weightCpy = new HashMap<KeyEventDescription, Double>(weights);
		for(Iterator<KeyEventDescription> itr = weightCpy.keySet().iterator(); itr.hasNext(); ) {
			double curAgreement = 0;
			KeyEventDescription cur = itr.next();
			
			if(voterRec.get(cur) != null) {
				HashMap<String, Double> curVect = new HashMap<String, Double>();
				for(int i=0; i<voterRec.get(cur).size(); i++) {
					if(curVect.containsKey(voterRec.get(cur).get(i))) {
						curVect.put(voterRec.get(cur).get(i), curVect.get(voterRec.get(cur).get(i))+1);
					}
					else {
						curVect.put(voterRec.get(cur).get(i), new Double(1));
					}
					System.out.println("not normalized : " + curVect);

				}
				
				//Normalize
				
				for(Iterator<Map.Entry<String, Double>> wrkItr = curVect.entrySet().iterator(); wrkItr.hasNext(); ) {
					Map.Entry<String,Double> pairs = wrkItr.next();
					curVect.put(pairs.getKey(), pairs.getValue()/voterRec.get(cur).size());
					System.out.println("New value of worker(val): " + pairs.getValue() + " | " + curVect.get(pairs.getKey()));
				}
				
				//Calculate
				double dotProduct = 0;
				double aNorm = 0;
				double wNorm = 0;
				
				if(curVect.size() > 0) {
					for(Iterator<Map.Entry<String, Double>> actionItr = actionList.entrySet().iterator(); actionItr.hasNext(); ) {
						Map.Entry<String, Double> aPair = actionItr.next();
						
						//Find the value of the current worker for the given action
						Map.Entry<String, Double> wPair = null;
						for(Iterator<Map.Entry<String, Double>> workItr = curVect.entrySet().iterator(); workItr.hasNext(); ) {
							wPair = workItr.next();
							if(wPair.getKey().equals(aPair.getKey())) {
								break;
							}
							wPair = null;
						}
						
						if(wPair != null) {
							//dot(voterVector, crowdVector)
							double userVoteWt = 0;
							if(curVect.containsKey(aPair.getKey())) {
								userVoteWt =  curVect.get(aPair.getKey());	//Stores current worker's weight for action
							}
							double crowdVoteWt = actionList.get(aPair.getKey());		//Stores weight of crowd for this action
							dotProduct += userVoteWt*crowdVoteWt;
							aNorm += crowdVoteWt*crowdVoteWt;
							wNorm += userVoteWt*userVoteWt;
						}
					}
					
					//The agreement is the plain dot product; the norms are only logged
					System.out.println("dotProduct == " + dotProduct);
					System.out.println("OtherVal == " + (Math.sqrt(wNorm)*Math.sqrt(aNorm)));
					// For example, voter a=1 against crowd a=0.75, b=0.25 gives an agreement of
					// 0.75.
					curAgreement = dotProduct; //Get the current agreement level
				}
				else {
					curAgreement = 0;
				}
			}

			if(total > 0) {
				System.out.println("Current Agreement Level = " + curAgreement);
				
				writeData("Current agreement level for worker (" + cur.worker + "): " + curAgreement + "\n");
				// voterAgreement adds up each worker's agreement across epochs.
				if(voterAgreement.containsKey(cur)) {
					voterAgreement.put(cur, (voterAgreement.get(cur) + curAgreement));
				}
				else {
					voterAgreement.put(cur, curAgreement);
				}
				
				// The new weight keeps 90% of the current weight and takes 10% from agreement.
				double newWeight = (alpha*weights.get(cur).doubleValue()) + (1-alpha)*curAgreement;
				
				//Shield the leader from sudden drops in approval rating
				if(cur.equals(leader)) {
					if(newWeight < weights.get(cur).doubleValue()) {
						//Weight has decreased
						newWeight = newWeight + (shield*(weights.get(cur).doubleValue() - newWeight));
						if(totalDeltaWeight > 0) {
							shield *= 0.95;	//Let the shield decay
						}
						// This keeps the shield from going below zero.
						if(shield < 0) {
							shield = 0;
						}
					}
					else if(newWeight > weights.get(cur).doubleValue()) {
						//Weight has increased
						shield *= 1.03;		//Increase it slowly back to previous positon
						if(shield > 0.5) {
							shield = 0.5;		//Set maximum at 50%
						}
					}
				}
				
				//Finalize weight
				weights.put(cur, newWeight);
				
				System.out.println("New weight for user: " + cur.worker + ", " + weights.get(cur));
			}
			else {
				System.out.println("No total");
			}
			System.out.println("NEW wt: " + cur.worker + "=" + weights.get(cur) + "\n-------------\n");
		}
		
		//Find pointer to leader
		Iterator<Map.Entry<KeyEventDescription,Double>> itrW = weights.entrySet().iterator();
		// Weights must exceed 0 to win, and only a strictly greater weight replaces the current
		// best. If no weight is positive, the leader stays the same. Ties keep the first entry in
		// HashMap order.
		double maxVal = 0;
		KeyEventDescription curLeader = leader;
		while(itrW.hasNext()) {
			Map.Entry<KeyEventDescription,Double> pairs = itrW.next();
			if(pairs.getValue().doubleValue() > maxVal) {
				maxVal = pairs.getValue().doubleValue();
				curLeader = pairs.getKey();
			}
		}
		
		//Assign current leader
		leader = curLeader;
		
		if(voters.size() > maxVoterSetSize) {
			maxVoterSetSize = voters.size();
		}
		
		if(metaOut != null) {
			try {
				metaOut.write("\nEpoch #" + epochCount + "\n-------------------------\n");

				metaOut.write("Used Votes: " + curTotalVotes + "\n");
				metaOut.write("Total Votes: " + curTotalVotes + "\n");
				metaOut.write("Total Voters: " + voters.size() + "\n");
				metaOut.write("Active: ");
				if(voters.size() > 0) {
					metaOut.write("Yes\n");
				}
				else {
					metaOut.write("No\n");
				}
				metaOut.flush();
				
				rawOut.write("Epoch #" + epochCount + " ending.\n");
				Iterator<Map.Entry<KeyEventDescription,Double>> tempItr = weights.entrySet().iterator();
				for(int i = 0; i < weights.size(); i++) {
					Map.Entry<KeyEventDescription,Double> pairs = tempItr.next();
					rawOut.write("Weight for worker (" + pairs.getKey().worker + "): " + pairs.getValue() + "\n");
				}
				rawOut.flush();
			}
			catch(IOException e) {
				System.out.println("Writer IO Error Writing Meta-Out: " + e.getLocalizedMessage());
			}
			catch(Exception e2) {
				System.out.println("Writer Misc Error Writing Meta-Out: " + e2.getLocalizedMessage());
			}
		}
		
		//Calculate log attributes for later
		epochCount++;
		usedVotes += curTotalVotes;
		activeEpochs += voters.size();
		if(voters.size() > 0) {
			epochsWithActivity++;
		}
		
		//Fancy weight log
		for(int i=0; i<voters.size(); i++) {
			KeyEventDescription curVoter = voters.get(i);
			
			if(weightAvrg.get(curVoter) == null) {
				weightAvrg.put(curVoter, weights.get(curVoter));
			}
			else {
				weightAvrg.put(curVoter, weightAvrg.get(curVoter) + weights.get(curVoter));
			}
		}
		
		//Reset datastructures
		curTotalVotes=0;
		// Only per-epoch state is cleared. weights, voteLog, voterAgreement and the leader carry
		// over.
		votes.clear();
		voters.clear();
		voterRec.clear();
		history.clear();
		
		calcPay();
	}
}
