package edu.lansarix.cs.hci;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

public class GamingLeaderInputMediator extends BoWInputMediator {
	HashMap<KeyEventDescription,ArrayList<String>> voterRec=null;
	HashMap<KeyEventDescription,Double> voterAgreement=null;
	KeyEventDescription pastLeader=null;
	/**
	 * Milliseconds a leader keeps control before a random draw can replace them; 15000 ms is 15 s.
	 */
	long leaderTimeSpan=15000l;
	long leaderStartTime=0l;
	
	public GamingLeaderInputMediator(int windowTime,double payrate) {
		super(windowTime,payrate);
		voterRec=new HashMap<KeyEventDescription,ArrayList<String>>();
		voterAgreement=new HashMap<KeyEventDescription,Double>();
		leaderStartTime=System.currentTimeMillis();
	}
	
	public void timeCallback(){
		long curTime=System.currentTimeMillis();
		if(votes==null || weights==null || weightAvrg==null || voterRec==null)
			return;
		double alpha=.9;
		double stVal=.5;
		System.out.println("callback");
		double total=0;
		double maxVote=0;
		KeyEventDescription ked=null;
		HashMap<String, Double> actionList=new HashMap<String, Double>();
		Iterator<Map.Entry<String,ArrayList<KeyEventDescription>>> it=votes.entrySet().iterator();
		//for each action
		while(it.hasNext()){
			// Sum of the scores of the voters for this one action; it is reset for each action.
			double curVal=0;
			//get current action
			Map.Entry<String,ArrayList<KeyEventDescription>> pairs=it.next();
			
			System.out.println("considering: "+pairs.getKey()+"="+pairs.getValue().size());
			
			//go through all users involved in this action
			for(int i=0;i<pairs.getValue().size();i++){
				KeyEventDescription kedTemp=pairs.getValue().get(i);
				int numOccur=0;
				// Never null here: input() adds every vote to votes and voterRec together, and
				// both are cleared together at the end of each tick.
				int voterRecSize=voterRec.get(kedTemp).size();
				for(int k=0;k<voterRecSize;k++){
					// Counts how many of this worker's inputs in the period match the action of
					// the vote stored under this action.
					if(voterRec.get(kedTemp).get(k).equals(kedTemp.action)){
						numOccur++;
					}
				}
				
				//if user is already in weights
				if(weights.get(pairs.getValue().get(i))!=null){
					curVal=curVal+((double)numOccur/voterRecSize);
				}
				//if user is new
				else{
					curVal=curVal+stVal/numOccur;
				}
			}
			actionList.put(pairs.getKey(), curVal);
			// With >=, a tie goes to whichever action the HashMap iterates last. The winner is
			// wrapped in a new event whose worker is "xxx".
			if(curVal>=maxVote){
				ked=new KeyEventDescription("xxx", "-1", pairs.getKey(), 0);
				maxVote=curVal;
			}
			total=total+curVal;
		}
		
		System.out.println("Total: "+total);
		//Normalize the action list X's.
		Iterator<Map.Entry<String, Double>> actItr=actionList.entrySet().iterator();
		while(actItr.hasNext()){
			Map.Entry<String,Double> pairs=actItr.next();
			// Replacing the value of an existing key is not a structural change, so this does not
			// throw ConcurrentModificationException. After this loop the values sum to 1 whenever
			// total > 0.
			actionList.put(pairs.getKey(), pairs.getValue()/total);
		}
		//What to do with the action
		if(!voters.contains(leader)){
			if(ked!=null){
				ked.doAction();
				lastKeyEvent=ked;
			}
		}
		//see who is currently voting
		for(int i=0;i<voters.size();i++){
			KeyEventDescription cur=voters.get(i);
			// voteLog is keyed by "worker|assignment". payWorkers() splits at "|" to recover the
			// worker ID, and its count is the number of periods the worker voted in.
			KeyEventDescription toAdd=new KeyEventDescription(cur.worker+"|"+cur.assignment, cur.assignment, cur.action, cur.time);
			
			//determine whether user is already in the list or not (and update list)
			if(voteLog.containsKey(toAdd)){
				Integer val=voteLog.get(toAdd);
				voteLog.put(toAdd, new Integer(val.intValue()+1));
				System.out.println("Voter "+toAdd.worker+"++ (active sessions:"+(val.intValue()+1)+")");
			}
			else{
				voteLog.put(toAdd, new Integer(1));
				System.out.println("Added voter "+toAdd.worker+"! (total: "+weights.size()+")");
			}
			
			//see whether or not this user exists in weights
			if(!weights.containsKey(cur)){
				// Every new voter starts at weight 0.5.
				weights.put(cur, new Double(stVal));
			}
		}
		
		System.out.println("'Weights' size: "+weights.size());
		
		// The copy keeps the previous weights for the blend below while weights is overwritten.
		HashMap<KeyEventDescription,Double> weightCpy=new HashMap<KeyEventDescription,Double>(weights);
		Iterator<KeyEventDescription> itr=weightCpy.keySet().iterator();
		//For all users currently in active local memory:
		while(itr.hasNext()){
			// Stays 0 for a worker who sent nothing this period, so their weight decays, e.g. 0.5
			// becomes 0.45.
			double curAgreement=0;
			KeyEventDescription cur=itr.next();
			//get a list of their actions
			if(voterRec.get(cur)!=null){
				//create a vector
				HashMap<String,Double> curVect=new HashMap<String,Double>();
				//fill the vector with their selected actions (preference)
				for(int i=0;i<voterRec.get(cur).size();i++){
					if(curVect.containsKey(voterRec.get(cur).get(i))){
						curVect.put(voterRec.get(cur).get(i), curVect.get(voterRec.get(cur).get(i)) + 1);
					}
					else{
						curVect.put(voterRec.get(cur).get(i), new Double(1));
					}
				}
				
				//now normalize the vector
				Iterator<Map.Entry<String, Double>> wrkItr=curVect.entrySet().iterator();
				while(wrkItr.hasNext()){
					Map.Entry<String,Double> pairs=wrkItr.next();
					// Turns the counts into shares, e.g. up×2 and left×1 become 2/3 and 1/3.
					curVect.put(pairs.getKey(), pairs.getValue()/voterRec.get(cur).size());
					
					System.out.println("New value of worker(val): "+pairs.getValue()+" | "+curVect.get(pairs.getKey()));
				}
				
				double dotProd=0;
				double aNorm=0;
				double wNorm=0;
				
				if(curVect.size()>0){
					Iterator<Entry<String, Double>> actionItr=actionList.entrySet().iterator();
					while(actionItr.hasNext()){
						Entry<String,Double> aPair=actionItr.next();
						Iterator<Entry<String, Double>> workItr=curVect.entrySet().iterator();
						Entry<String,Double> wPair=null;
						while(workItr.hasNext()){
							wPair=workItr.next();
							if(wPair.getKey().equals(aPair.getKey())){
								break;
							}
							wPair=null;
						}
						
						//skip key elements that don't exist in both vectors
						
						if(wPair!=null){
							double userVoteWt=0;
							if(curVect.containsKey(aPair.getKey())){
								userVoteWt=curVect.get(aPair.getKey());
							}
							
							double crowdVoteWt=actionList.get(aPair.getKey());
							dotProd=dotProd+(userVoteWt * crowdVoteWt);
							aNorm=aNorm+(crowdVoteWt*crowdVoteWt);
							wNorm=wNorm+(userVoteWt*userVoteWt);
						}
					}
					
					//cosine similarity
					curAgreement=(dotProd)/(Math.sqrt(wNorm)*Math.sqrt(aNorm));
				}
				else{
					curAgreement=0;
				}
			}
			
			// When no action scored, the weights stay unchanged and the normalised actionList
			// values are not used.
			if(total>0){
				//Agreement
				System.out.println("Current Agreement Level = "+curAgreement);
				writeData("Current agreement level for worker (" + cur.worker + "): "+curAgreement+"\n");
				
				if(voterAgreement.containsKey(cur)){
					voterAgreement.put(cur,voterAgreement.get(cur)+curAgreement);
				}
				else{
					voterAgreement.put(cur, curAgreement);
				}
	
				//Blend the previous weight with the current agreement
				weights.put(cur, (alpha*weightCpy.get(cur))+((1-alpha)*curAgreement));

				System.out.println("New weight for user: "+cur.worker+", "+weights.get(cur));
			}
			else{
				System.out.println("No total");
			}
			System.out.println("NEW wt: "+cur.worker+"="+weights.get(cur)+"\n-------------\n");
			
		}
		
		//get the next leader
		Iterator<Map.Entry<KeyEventDescription,Double>> itrW=weights.entrySet().iterator();
		// Strict > from 0: if every weight is 0 the leader stays; if two weights tie, the first in
		// HashMap order wins.
		double maxVal=0;
		KeyEventDescription curLeader=leader;
		while(itrW.hasNext()){
			Map.Entry<KeyEventDescription,Double> pairs=itrW.next();
			if(pairs.getValue().doubleValue()>maxVal){
				maxVal=pairs.getValue().doubleValue();
				curLeader=pairs.getKey();
			}
		}
		
		// This compares object identity, not equals(). Any change of leader restarts the 15 s
		// window.
		if(leader!=curLeader){
			//switch the leader
			pastLeader=leader;
			leader=curLeader;
			leaderStartTime=curTime;
		}
		else if((curTime-leaderStartTime)>leaderTimeSpan){
			//switch the leader
			LinkedList<KeyEventDescription> userLotto=new LinkedList<KeyEventDescription>();
			for (Iterator<KeyEventDescription> userItr = weights.keySet().iterator(); userItr.hasNext();) {
				KeyEventDescription curUser = userItr.next();
				
				// Tickets are in proportion to the weight, e.g. 0.55 gives 55, and a weight
				// below 0.01 gives none.
				int count=(int)(weights.get(curUser).doubleValue()*100);
				
				for(int i=0;i<count;i++){
					userLotto.add(curUser);
				}
			}
			
			// Redraws until the drawn object is a different object from the current leader. When no
			// other worker holds a ticket, the leader keeps control for a new term.
			while(curLeader==leader && userLotto.size()>Collections.frequency(userLotto, leader)){
				//pick a random leader
				Random rand=new Random();
				curLeader=userLotto.get(rand.nextInt(userLotto.size()));
			}
								
			pastLeader=leader;
			leader=curLeader;
			leaderStartTime=curTime;
		}
		
		if(voters.size()>maxVoterSetSize)
			maxVoterSetSize=voters.size();
		
		try {
			System.out.println("Preparing to write...");
			String gameclient_addr="localhost";
			int gameclient_port=7777;
			Socket gameclient=new Socket(gameclient_addr,gameclient_port);
			System.out.println("Socket open...");
			PrintWriter leaderReport=new PrintWriter(gameclient.getOutputStream());
			System.out.println("Writing... "+leaderTimeSpan+" - "+curTime+" - "+leaderStartTime+" = "+(leaderTimeSpan-(curTime-leaderStartTime)));
			// The message is "worker;msLeft!", e.g. "w7;11000!" when the leader started 4000 ms
			// ago.
			leaderReport.write((leader!=null && leader.worker != null? leader.worker : "NOLEADER")+";"+(leaderTimeSpan-(curTime-leaderStartTime))+"!");
			System.out.println("Done...");
			leaderReport.flush();
			leaderReport.close();
		}
		catch(IOException ioe) {
			System.out.println("Failed to connect XX: "+ioe.toString());
			// A failed connection ends the whole process, so the game client must be listening on
			// port 7777 at every tick.
			System.exit(0);
		}
		
		epochCount++;
		usedVotes+=curTotalVotes;
		activeEpochs+=voters.size();
		
		if(voters.size()>0)
			epochsWithActivity++;
		
		// Adds this period's weight to a running sum for each active voter; dividing by the period
		// count gives the average.
		for(int i=0;i<voters.size();i++){
			KeyEventDescription curVoter=voters.get(i);
			if(weightAvrg.get(curVoter)==null)
				weightAvrg.put(curVoter, weights.get(curVoter));
			else
				weightAvrg.put(curVoter, weightAvrg.get(curVoter)+weights.get(curVoter));
		}

		// All per-period state is cleared together, which keeps the votes/voterRec rule used in
		// the tally above.
		curTotalVotes=0;
		votes.clear();
		voters.clear();
		voterRec.clear();
		history.clear();
		
		//done with the timer period - determine pay
		calcPay();
    }
	

	public boolean input(KeyEventDescription ked) {
	    boolean paid=false;
	    
	    // Input from a worker who has not accepted the task is not logged, counted or paid.
	    if(ked.worker.equals("UNSET")){
	    	System.out.println("Worker attempted control without acceptign the task.");
		    return false;
	    }
	    
	    //Log the raw input
		try{
			 DateFormat dateFormat = new SimpleDateFormat("(MM/dd/yyyy HH:mm:ss) ");
			 Date date = new Date();
			 rawOut.write(dateFormat.format(date)+"[Worker: "+ked.worker+"] [Assignment: "+ked.assignment+"] - "+ked.action+"\n");
			 rawOut.flush();
		}
		catch(IOException e){
			System.out.println("Writer IO Error Writing Raw-Out: "+e.getLocalizedMessage());
		}
		catch(Exception e){
			System.out.println("Writer Misc Error Writing Raw-Out: "+e.getLocalizedMessage());
		}
	    
	    totalVotes++;
	    curTotalVotes++;
	    //see if this is the first vote
	    
	    
	    if(!voters.contains(ked)){
	    	// voteLog stays empty until the first tick that has voters, so during that first
	    	// period every new voter becomes leader and resets startTime.
	    	if(voteLog.size()==0) {
	    		leader=ked;
	    		firstVote();
	    	}
	    	voters.add(ked);
	    	paid=true;
	    	System.err.println("NEW voter! ("+ked.worker+")");
	    }
	     
	    //EXECUTE if this is the leader's action
	    if(ked.worker.equals(leader.worker)){
	    	ked.doAction();
    		lastKeyEvent=ked;
	 	}
    	
	    //if the leader has changed
	    if(prevLeader!=null && !leader.equals(prevLeader)){
	    	System.out.println("Switch to leader ["+leader.worker+"]!");
	    }
	    
	    trackLeader();
	    
	    ArrayList<KeyEventDescription> curList=null;
	    //Check if specific action already exists in Votes structure
	    if(containsAction(votes,ked.action)){
	      //if so, get the list
	      curList=new ArrayList<KeyEventDescription>(votes.get(ked.action));
	      //add ked
	      curList.add(ked);
	    }else{
	      //first vote for this particular action
	      curList=new ArrayList<KeyEventDescription>(0);
	      //add ked
	      curList.add(ked);
	    }
	    votes.put(ked.action,curList);
	    
	    // Keyed by worker, so there is one action list per worker for each period.
	    if(!voterRec.containsKey(ked)){
	    	voterRec.put(ked, new ArrayList<String>());
	    }
	    
	    voterRec.get(ked).add(ked.action);
	    
	    // Holds only the latest action of each worker.
	    history.put(ked, ked.action);
	    
	    return paid;
	}

	@Override
	public void restart(){
		super.restart();
		voterRec.clear();
		voterAgreement.clear();
	}

	@Override
	public void customOutput() {
		Iterator<Entry<KeyEventDescription, Double>> tempItr=voterAgreement.entrySet().iterator();
		while(tempItr.hasNext()){
			Entry<KeyEventDescription, Double> pairs=tempItr.next();
			KeyEventDescription kedTemp=new KeyEventDescription(pairs.getKey().worker+"|"+pairs.getKey().assignment, pairs.getKey().assignment, pairs.getKey().action, pairs.getKey().time);
			// voterAgreement holds a sum of per-period agreements, and dividing by the voteLog
			// count turns it into a per-period average.
			writeMeta("Average agreement level of worker ("+pairs.getKey().worker+"): "+(pairs.getValue()/voteLog.get(kedTemp))+"{"+voteLog.get(kedTemp)+" total votes}\n");
		}
	}
}
