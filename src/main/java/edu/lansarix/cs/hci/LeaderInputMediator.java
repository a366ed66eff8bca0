package edu.lansarix.cs.hci;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class LeaderInputMediator extends BoWInputMediator {

	HashMap<KeyEventDescription,ArrayList<String>> voterRec = null;
	HashMap<KeyEventDescription,Double> voterAgreement = null;
	
	public LeaderInputMediator(int windowTime, double payrate) {
		super(windowTime, payrate);

		voterRec = new HashMap<KeyEventDescription,ArrayList<String>>();
		voterAgreement = new HashMap<KeyEventDescription,Double>();
	}

	/**
	 * This is called on a fixed time interval. It tallies the
	 * total number of votes, increases or decreases the worker reliability
	 * scores, and prints out the current result.
	 */
	@Override
	public void timeCallback() {
		// If any map is null the method returns before counting the epoch or clearing anything, so
		// votes carry over to the next call.
		if(votes==null || weights==null || weightAvrg==null || voterRec==null) {
			return;
		}
		
		// Each epoch a weight keeps 90% of its old value. stVal is the starting weight for new
		// voters and the base vote for unweighted ones.
		double alpha = 0.9;
		double stVal = 0.5; //for weights
		
		System.out.println("callback");

		double total = 0;
		double maxVote = 0;
		KeyEventDescription ked = null;
		HashMap<String,Double> actionList = new HashMap<String,Double>(); 
		
		Iterator<Entry<String, ArrayList<KeyEventDescription>>> it = votes
				.entrySet().iterator();
		// find the current editing set and select the action that recieves the
		// highest weighted votes
		while (it.hasNext()) {
			double curVal= 0;
			Entry<String, ArrayList<KeyEventDescription>> pairs = it.next();
			System.out.println("considering: "+pairs.getKey()+"="+pairs.getValue().size());
			for (int i = 0; i < pairs.getValue().size(); i++) {

				KeyEventDescription kedTemp = pairs.getValue().get(i); // current voter
				int numOccur = 0;
				// Every voter listed in votes needs a voterRec entry, which input adds at the same
				// time; without one this line throws.
				int voterRecSize = voterRec.get(kedTemp).size();
				for (int k = 0; k < voterRecSize; k++) {
					if (voterRec.get(kedTemp).get(k).equals(kedTemp.action)) {
						numOccur++;
					}
				}
				// A weighted voter adds weightValue once per list entry; here that is the share of
				// their inputs this epoch that match this action: 3 of 4 inputs gives 0.75 each.
				// An unweighted voter adds stVal divided by that count.
				if(weights.get(pairs.getValue().get(i))!=null) {
					curVal += weightValue(weights, kedTemp, numOccur, voterRecSize, i);
				}
				else {
					// if user is new, give them relatively little weight
					curVal += stVal / numOccur;
				}
			}

			actionList.put(pairs.getKey(), curVal);
			
			// keep highest to use if no agreement among careful majority!
			if(curVal >= maxVote) {
				// Because the test is >=, an action scoring 0 can still be picked, and on ties the
				// action later in HashMap order wins.
				ked = new KeyEventDescription("xxx", "-1", pairs.getKey(), 0);
				maxVote = curVal;
			}
			
			total += curVal;
		}

		System.out.println("Total: "+total);

		// normalize the probabilities
		Iterator<Entry<String, Double>> actItr = actionList.entrySet()
				.iterator();
		// Put on an existing key is not a structural change, so updating during iteration does not
		// throw. When total is 0 every value becomes NaN, and the weight update below checks total
		// first.
		while (actItr.hasNext()) {
			Entry<String, Double> pairs = actItr.next();
			actionList.put(pairs.getKey(), pairs.getValue() / total);
		}
		
		
		System.out.println("p1");
		// A leader who voted this epoch always wins. history holds only their latest action
		// because each input overwrites it.
		if (voters.contains(leader)) {
			// if leader returned, execute their action
			KeyEventDescription kedTemp = new KeyEventDescription(
					leader.worker, leader.assignment, history.get(leader),
					leader.time);
			kedTemp.doAction();
			
			lastKeyEvent = kedTemp;
		} else if (ked != null) {
			ked.doAction();
			
			lastKeyEvent = ked;
		}

		System.out.println("p2");

		System.out.println("TOTAL VOTERS: "+voters.size());
		// evaluate and update the job..
		for (int i = 0; i < voters.size(); i++) {
			KeyEventDescription cur = voters.get(i);
			// generate worker ID based on worker name and assignment
			KeyEventDescription toAdd = new KeyEventDescription(cur.worker
					+ "|" + cur.assignment, cur.assignment, cur.action,
					cur.time);

			// The key is "worker|assignment", so this counts the epochs with input for each worker
			// and assignment pair.
			if (voteLog.containsKey(toAdd)) {
				Integer val = voteLog.get(toAdd);
				voteLog.put(toAdd, new Integer(val.intValue() + 1));

				System.out.println("Voter " + toAdd.worker + "++ (active sessions:"+ (val.intValue() + 1)+")");
			} else {
				voteLog.put(toAdd, new Integer(1));

				System.out.println("Added voter " + toAdd.worker + "! (total: "
						+ weights.size() + ")");
			}

			// add user to the pool with weight (0.5)
			if (!weights.containsKey(cur)) {
				weights.put(cur, new Double(stVal));
			}
		}

		// for each voter go over their voteHist and calculate agreement with
		// chosen action
		System.out.println("p3");
		
		System.out.println("'Weights' size: "+weights.size());
		
		// Iterating a snapshot lets each update read the weight from before this epoch while
		// weights is being written.
		HashMap<KeyEventDescription, Double> weightCpy = new HashMap<KeyEventDescription, Double>(
				weights);
		Iterator<KeyEventDescription> itr = weightCpy
				.keySet().iterator();

		while (itr.hasNext()) {
			
				double curAgreement = 0;
				KeyEventDescription cur = itr.next();
				
			// A voter with no input this epoch keeps curAgreement 0, so their weight decays: 0.5
			// becomes 0.45.
			if (voterRec.get(cur) != null) {
				// Calculate cosine similarity!
				HashMap<String, Double> curVect = new HashMap<String, Double>();
				// curVect becomes the voter's action distribution: inputs a, a, b give a=2/3 and
				// b=1/3.
				for (int i = 0; i < voterRec.get(cur).size(); i++) {
					if (curVect.containsKey(voterRec.get(cur).get(i))) {
						curVect.put(voterRec.get(cur).get(i),
								curVect.get(voterRec.get(cur).get(i)) + 1);
					} else {
						curVect.put(voterRec.get(cur).get(i), new Double(1));
					}
				}

				System.out.println("p4-prea");
				
				Iterator<Entry<String, Double>> wrkItr = curVect.entrySet().iterator();
			    
			    while (wrkItr.hasNext()) {
			        Entry<String, Double> pairs = wrkItr.next();
			        // normalize
			        curVect.put(pairs.getKey(), pairs.getValue() / voterRec.get(cur).size());
			    }
			    
			    System.out.println("p4-preb");
			    
				// cosine similarity
				double dotProd = 0;
				double aNorm = 0;
				double wNorm = 0;

				if (curVect.size() > 0) {
					// loop through all possible choices
					Iterator<Entry<String, Double>> actionItr = actionList
							.entrySet().iterator();

					// Only actions the voter chose enter the sums, aNorm included. Example: voter
					// a=0.5, b=0.5 against crowd a=0.6, b=0.4 gives 0.5/(0.707*0.721), about 0.98.
					while (actionItr.hasNext()) {
						Entry<String, Double> aPair = actionItr.next();
						// find corresponding entry in current vect
						Iterator<Entry<String, Double>> workItr = curVect
								.entrySet().iterator();
						Entry<String, Double> wPair = null;
						while (workItr.hasNext()) {
							wPair = workItr.next();
							if (wPair.getKey().equals(aPair.getKey())) {
								break;
							}
							wPair = null;
						}

						// if it exists
						if (wPair != null) {
							double userVoteWt = 0;
							if(curVect.containsKey(aPair.getKey())) {
								userVoteWt = curVect.get(aPair.getKey());
							}
							double crowdVoteWt = actionList.get(aPair
									.getKey());

							dotProd += userVoteWt * crowdVoteWt;
							aNorm += crowdVoteWt * crowdVoteWt;
							wNorm += userVoteWt * userVoteWt;
						}
					}
					
					System.out.println("p4-prec");

					// avoid NaN
					if (Math.sqrt(wNorm) == 0 || Math.sqrt(aNorm) == 0) {
						curAgreement = 0;
					} else {
						curAgreement = dotProd
								/ (Math.sqrt(wNorm) * Math.sqrt(aNorm));
					}
				} else {
					curAgreement = 0;
				}
				
				System.out.println("p4-pred");
			}
			
			System.out.println("p4");
			
			// Agreement with the actionList (as tallied)
			if (total > 0) {
				System.out.println("Current Agreement Level = " + curAgreement);
				
				// voterAgreement keeps a running sum across epochs. The new weight is 0.9*old +
				// 0.1*agreement, so 0.5 with agreement 1 becomes 0.55.
				if (voterAgreement.containsKey(cur)) {
					voterAgreement.put(cur, voterAgreement.get(cur) + curAgreement);
				}
				else {
					voterAgreement.put(cur, curAgreement);
				}
				
				// update weight
				weights.put(cur,
						alpha * (weightCpy.get(cur))
								+ (1.0 - alpha)
								* curAgreement);
				System.out.println("New weight for user: " + cur.worker + ", "+weights.get(cur));
			} else {
				System.out.println("No total");
			}

			System.out.println("NEW wt: " + cur.worker + "=" + weights.get(cur)+"\n-------------\n");
		}

		// get current leader
		Iterator<Entry<KeyEventDescription, Double>> itrW = weights.entrySet()
				.iterator();

		// Because the test is strict > from 0, the highest positive weight leads, and ties go to
		// the first in HashMap order. If no weight is positive the leader stays the same.
		double maxVal = 0;
		KeyEventDescription curLeader = leader;
		while (itrW.hasNext()) {
			Entry<KeyEventDescription, Double> pairs = itrW.next();
			if (pairs.getValue() > maxVal) {
				maxVal = pairs.getValue();
				curLeader = pairs.getKey();
			}
		}

		leader = curLeader;

		// Bookeeping
		if(voters.size() > maxVoterSetSize) {
			maxVoterSetSize = voters.size();
		}		
		epochCount++;
		// activeEpochs counts voter-epochs. weightAvrg adds up each active voter's weight once per
		// epoch.
		usedVotes += curTotalVotes;
		activeEpochs += voters.size();

		if (voters.size() > 0) {
			epochsWithActivity++;
		}
		for (int i = 0; i < voters.size(); i++) {
			KeyEventDescription curVoter = voters.get(i);
			if (weightAvrg.get(curVoter) == null) {
				weightAvrg.put(curVoter, weights.get(curVoter));
			} else {
				weightAvrg.put(curVoter, weightAvrg.get(curVoter)
						+ weights.get(curVoter));
			}
		}

		curTotalVotes = 0;

		// reset votes..
		votes.clear();
		// Only per-epoch state is cleared. voteLog, weights and voterAgreement persist.
		voters.clear();

		voterRec.clear();
		history.clear();
		
		// reset weights if selected
		if(epochCount%50==0) {
			// Every 50th epoch all weights go back to 0.5, after this epoch's weightAvrg sums were
			// taken.
			Iterator<Entry<KeyEventDescription, Double>> itrWt = weights.entrySet()
					.iterator();
			while (itrWt.hasNext()) {
				Entry<KeyEventDescription, Double> pairs = itrWt.next();
				weights.put(pairs.getKey(),stVal);
			}
		}
		
		calcPay();
	}

	/**
	 * The score a weighted voter adds to an action: the share of their inputs this epoch that
	 * match it. Subclasses weigh it their own way.
	 */
	public double weightValue(HashMap<KeyEventDescription,Double> weights, KeyEventDescription ked, int numOccur, int voterRecSize, int idx) {
		return (double) numOccur / voterRecSize;
	}

	/**
	 * Has a worker vote for their action.
	 */
	@Override
	public boolean input(KeyEventDescription ked) {
		boolean paid = false;

		totalVotes++;
		curTotalVotes++;

		// check if user does not exist and add them if so
		if (!voters.contains(ked)) {

			// if no voters get the first worker to be leader by default
			if (voteLog.size() == 0) {
				// voteLog is filled only in timeCallback, so before the first callback any voter
				// new to the epoch takes the lead here.
				leader = ked;
				firstVote();
			}

			// add the worker to the current session
			voters.add(ked);
			// paid is true only for a voter's first input in the epoch.
			paid = true;
		}

		// if current leader execute immediately, otherwise debounce
		if (ked.worker.equals(leader.worker)) {
			// The match is by worker name. The leader's input runs at once; other inputs only
			// count toward the tally.
			ked.doAction();
			
			lastKeyEvent = ked;
		}

		trackLeader();

		// if the key event already exists as a possibility increment current
		// votes
		ArrayList<KeyEventDescription> curList;
		if (containsAction(votes, ked.action)) {
			// The stored list is replaced with a copy and never changed in place.
			curList = new ArrayList<KeyEventDescription>(votes.get(ked.action));
			curList.add(ked);
		} else {
			// keep track of new entities
			curList = new ArrayList<KeyEventDescription>(0);
			curList.add(ked);
		}

		votes.put(ked.action, curList);

		// add to user log
		if (!voterRec.containsKey(ked)) {
			voterRec.put(ked, new ArrayList<String>());
		}
		// Every input is appended, repeats included; these counts drive both the tally and the
		// agreement score.
		voterRec.get(ked).add(ked.action);
		
		history.put(ked, ked.action);
		
		return paid;
	}

	@Override
	public void restart() {
		super.restart();
		voterRec.clear();
		voterAgreement.clear();
	}

	/**
	 * Produces no custom output.
	 */
	@Override
	public void customOutput() {

	}

}
