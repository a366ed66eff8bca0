package edu.lansarix.cs.hci;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Scores each epoch's votes and updates worker weights from how well each worker agrees with the
 * crowd. It never posts a key event. At the end it logs and resets the per-epoch state.
 */
public class SoloInputMediator extends LeaderInputMediator{
	
	public SoloInputMediator(int windowTime, double payrate) {
		super(windowTime, payrate);
	}


	/***
	 * Run each epoch -> Finishes processing votes
	 */
	public void timeCallback() {
		// If any map is missing, the whole epoch is skipped, so no counters advance and nothing is
		// reset.
		if((votes == null) || (weights == null) || (weightAvrg == null) || (voterRec == null)) {
			return;
		}
		
		double alpha = 0.9;
		double stVal = 0.5;		/*Starting value for new users*/
		System.out.println("callback");
		
		//Get total agreement of current voters on an action
		double total = 0;
		double maxVote = 0;
		HashMap<String, Double> actionList = new HashMap<String, Double>();
		for(Iterator<Map.Entry<String,ArrayList<KeyEventDescription>>> it = votes.entrySet().iterator(); it.hasNext(); ) { //For each action
			//   curVal = agreement on current action
			double curVal = 0;
			
			Map.Entry<String,ArrayList<KeyEventDescription>> pairs = it.next();
			System.out.println("considering: " + pairs.getKey() + "=" + pairs.getValue().size());
			
			for(int i=0; i<pairs.getValue().size(); i++) { //For every current action voter
				//Get the agreement level by iterating over all complete epochs the voter has been apart of
				//  Increase your agreement for each time your vote matched the action voted
				KeyEventDescription kedTemp = pairs.getValue().get(i);
				System.out.println("Sample: " + pairs.getValue().get(i).worker + " : " + weights.get(pairs.getValue().get(i)) + ".");
				
				//Prepare weight and iterate
				int numOccur = 0;
				// Every voter in votes needs an entry in voterRec. Its size is the number of
				// epochs recorded for that voter.
				int voterRecSize = voterRec.get(kedTemp).size(); 	//No. of complete epochs voter has been apart of
				for(int k=0; k<voterRecSize; k++) {
					if(voterRec.get(kedTemp).get(k).equals(kedTemp.action)) {
						numOccur++;
					}
				}
				
				//Currently counts as one vote
				//Multiply weight by agreement level
				if(weights.get(pairs.getValue().get(i)) != null) {
					// The weight is scaled by the share of recorded epochs that match this action.
					// For example, weight 0.8 with 3 matches out of 4 adds 0.6.
					curVal += ((weights.get(pairs.getValue().get(i)))*numOccur)/voterRecSize;
				}
				else {
					curVal += (stVal)/numOccur;
				}
			}
			
			actionList.put(pairs.getKey(), curVal);
			
			// maxVote is tracked, but no action is chosen from it here.
			if(curVal >= maxVote) {
				maxVote = curVal;
			}
			
			total+=curVal;
		}
		
		//Normalize?
		//for every action, divide agreement level (curVal) on that action / total
		System.out.println("Total: " + total);
		// Only values of existing keys are replaced, so putting while iterating keeps the iterator
		// valid. The shares then sum to 1; for example, 0.6 and 0.2 become 0.75 and 0.25.
		for(Iterator<Map.Entry<String,Double>> actItr = actionList.entrySet().iterator(); actItr.hasNext(); ) {
			Map.Entry<String,Double> pairs = actItr.next();
			actionList.put(pairs.getKey(), pairs.getValue()/total);
		}
		
		
		
		//For each current voter
			//Fancy voteLog to track how many times they voted on the same action in a row
		for(int i=0; i<voters.size(); i++) {
			KeyEventDescription cur = voters.get(i);
			
			// The voteLog key puts worker and assignment together in its worker field, joined by
			// "|".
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
				// A new voter starts at stVal, so the blend below has a previous weight to use.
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
				// This builds the voter's action distribution from their record. For example,
				// [a,a,b] counts a=2, b=1, which becomes a=2/3, b=1/3 below.
				for(int i=0; i<voterRec.get(cur).size(); i++) {
					if(curVect.containsKey(voterRec.get(cur).get(i))) {
						curVect.put(voterRec.get(cur).get(i), curVect.get(voterRec.get(cur).get(i))+1);
					}
					else {
						curVect.put(voterRec.get(cur).get(i), new Double(1));
					}
				}
				
				//Normalize
				System.out.println("ActionList size = " + actionList.size());
				System.out.println("CurrentVector size = " + curVect.size());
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
					// Only actions present in both the crowd and the voter vectors add to the
					// sums.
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
							//Modifies weights using a weighted sum of dot(weight, agreement)/||weight||*||agreement||
							//Takes weighted sum of these normalized vectors using:
							//dot(voterVector, crowdVector)
							double userVoteWt = 0;
							if(curVect.containsKey(aPair.getKey())) {
								userVoteWt =  curVect.get(aPair.getKey());	//Stores current worker's weight for action
							}
							double crowdVoteWt = actionList.get(aPair.getKey());		//Stores weight of crowd for this action
							dotProduct += userVoteWt*crowdVoteWt;
							aNorm += crowdVoteWt*crowdVoteWt;
							wNorm += userVoteWt*userVoteWt;
							
							System.out.println("PASS");
						}
					}
					
					//Calculate weighted sum using dotProd/(||v1||*||v2||)  where v1 and v2 are normalized current voter vect and action vect
					curAgreement = (dotProduct)/(Math.sqrt(wNorm)*Math.sqrt(aNorm)); //Get the current agreement level
				}
				else {
					curAgreement = 0;
				}
			}

			// With no agreement mass this epoch, the weights stay as they were.
			if(total > 0) {
				System.out.println("Current Agreement Level = " + curAgreement);
				// The new weight keeps 90% of the old one. For example, old 0.5 and agreement 1.0
				// give 0.55.
				weights.put(cur, (alpha*weightCpy.get(cur).doubleValue()) + (1-alpha)*curAgreement);
				System.out.println("New weight for user: " + cur.worker + ", " + weights.get(cur));
			}
			else {
				System.out.println("No total");
			}
			System.out.println("NEW wt: " + cur.worker + "=" + weights.get(cur) + "\n-------------\n");
		}
		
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
				// The loop takes exactly weights.size() steps of the iterator, one per entry.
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
		// activeEpochs adds up the number of voters in each epoch.
		activeEpochs += voters.size();
		if(voters.size() > 0) {
			epochsWithActivity++;
		}
		
		//Fancy weight log
		for(int i=0; i<voters.size(); i++) {
			KeyEventDescription curVoter = voters.get(i);
			
			// weightAvrg holds a running sum of each voter's per-epoch weights.
			if(weightAvrg.get(curVoter) == null) {
				weightAvrg.put(curVoter, weights.get(curVoter));
			}
			else {
				weightAvrg.put(curVoter, weightAvrg.get(curVoter) + weights.get(curVoter));
			}
		}
		
		//Reset datastructures
		curTotalVotes=0;
		// Only per-epoch state is cleared. weights, voteLog and weightAvrg carry over.
		votes.clear();
		voters.clear();
		voterRec.clear();
		history.clear();
		
		calcPay();
	}
}
