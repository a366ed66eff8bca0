package edu.lansarix.cs.hci;

import com.amazonaws.mturk.service.axis.RequesterService;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 
 * The InputMediator handles the arbitration between multiple 
 * players controlling a single character.  The input mediator
 * does not implement the actual voting algorithm but rather
 * serves as an extensible base class for different voting paradigms  
 *
 */
public abstract class InputMediator {
	/**
	 * Maps an action to the events that voted for it in the current period.
	 */
	HashMap<String, ArrayList<KeyEventDescription>> votes=null;
	HashMap<KeyEventDescription, String> history=null;
	/**
	 * Counts the periods each voter key was active in; payWorkers() pays from this count.
	 */
	HashMap<KeyEventDescription,Integer> voteLog=null;
	ArrayList<KeyEventDescription> voters=null;
	HashMap<KeyEventDescription,ArrayList<Double>> weightHistory=null;
	HashMap<KeyEventDescription,Double> weights=null;
	HashMap<KeyEventDescription,Double> weightAvrg=null;
	BufferedWriter rawOut=null;		//Log file for raw input from users (how many votes, which direction)
	BufferedWriter metaOut=null;		//Log file for computed metadata (voter agreement, weights, pay levels)
	int totalVotes;
	int curTotalVotes;
	int epochCount;
	int usedVotes;
	int epochsWithActivity;
	int activeEpochs;
	int maxVoterSetSize;
	public double payRate;
	public long startTime;
	KeyEventDescription lastKeyEvent = null;
	public long taskTimeMillis = 5*60*1000; //5 minutes
	public Double timeRemainingRatio = 1.0;

    /**
     * Instantiate the mediator.  SubClasses should extend this constructor
     * to perform additional setup steps 
     */
	public InputMediator(double payrate) {
		payRate=payrate;
		votes=new HashMap<String, ArrayList<KeyEventDescription>>();
		voteLog=new HashMap<KeyEventDescription,Integer>();
		history=new HashMap<KeyEventDescription, String>();
		voters=new ArrayList<KeyEventDescription>(0);
		weights=new HashMap<KeyEventDescription, Double>();
		weightAvrg=new HashMap<KeyEventDescription, Double>();
		totalVotes=0;
		epochCount=0;
		epochsWithActivity=0;
		activeEpochs=0;
		maxVoterSetSize=0;
		
		//Initialize Log Files
		try{
			 // Names are precise only to the second, e.g. 03-14_09-05-07_Data.log. A second
			 // instance started in the same second truncates the same files.
			 DateFormat dateFormat = new SimpleDateFormat("MM-dd_HH-mm-ss");
			 Date date = new Date();
			 rawOut=new BufferedWriter(new FileWriter(dateFormat.format(date)+"_"+"Data.log"));
			 metaOut=new BufferedWriter(new FileWriter(dateFormat.format(date)+"_"+"Stats.log"));
		}
		catch(IOException e){
			// On failure the writers stay null.
			System.out.println("Writer IO Error Opening: "+e.getLocalizedMessage());
		}
		catch(Exception e){
			System.out.println("Writer Misc. Error Opening: "+e.getLocalizedMessage());
		}
		
		// Stays -1 until firstVote().
		startTime=-1;
	}
	
	//check to see if hashtable contains an instance of the specific, given action
	public boolean containsAction(HashMap<String, ArrayList<KeyEventDescription>> hash,String action){
		// Scans the keys one by one, with the same result as hash.containsKey(action) for a
		// non-null action.
		Iterator<Map.Entry<String,ArrayList<KeyEventDescription>>> it=hash.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String,ArrayList<KeyEventDescription>> pairs=it.next();
			if(pairs.getKey().equals(action)){
				return true;
			}
		}
		return false;
	}
	
	public void calcPay(){
		
	}
	
    /**
     * Approve the logged assignments and grant each worker's bonus
     * @param service The requester service used to approve, reject and pay
     */
	public void payWorkers(RequesterService service) {
		Long runTime = System.currentTimeMillis() - startTime;
		writeMeta("Total time: " + runTime.toString());
		finalLog();
		
		//pay the remaining bonus
		String reason="Thanks for playing!";
		String comment="";
		
	    System.out.println("Paying workers");
	    
	    try {
	      // Blocks the calling thread for 15 s before any approval.
	      Thread.sleep(15000);
	    }catch(Exception e) {
	      System.out.println("You've got exception!");
	    }
	    
		ArrayList<String> uniqList=new ArrayList<String>();
		Iterator<Entry<KeyEventDescription, Integer>> it=voteLog.entrySet().iterator();
		while(it.hasNext()){
	  	  String[] commentArray={comment};
		  Map.Entry<KeyEventDescription, Integer> pairs=it.next();
		  KeyEventDescription ked=pairs.getKey();
		  //check if this is the special worker
		  if(ked.worker.contains("special"))
			  continue;
		  
		  String[] assignmentArray={ked.assignment};
		  
		  // The worker value must contain "|", as the voteLog keys do; otherwise substring throws
		  // outside the try.
		  String wKey=pairs.getKey().worker.substring(0, pairs.getKey().worker.indexOf("|"));
		  
		  // Only the first assignment per worker in HashMap order is approved and paid. Any later
		  // one is rejected.
		  if(!uniqList.contains(wKey)){
			  uniqList.add(wKey);
			  try{
					System.out.println("Approving assignment: "+ked.assignment);
				// Approval comes first, so if it throws, the bonus is skipped too.
				service.approveAssignments(assignmentArray, commentArray, comment, null);
					// Truncates to cents, e.g. 7 periods at payRate 0.02 give 14/100.0 = 0.14.
					double netPay=(int)(pairs.getValue()*payRate*100)/100.0;
					netPay=netPay*timeRemainingRatio;
					System.out.println("Granting bonus: "+ked.assignment+", $"+netPay);
					service.grantBonus(wKey, netPay, ked.assignment, reason);
			  }
			  catch(Exception err){
				  System.out.println("Error approving worker! - "+wKey);
			  }
		  }
		  else{
			  try{
					System.out.println("Rejecting assignment (repeat worker): "+ked.assignment);
				service.rejectAssignment(ked.assignment, comment);
			  }
			  catch(Exception err){
				  System.out.println("Error rejecting repeated worker! - "+wKey);
			  }
		  }
		}
	}

	public void rejectWorkers(RequesterService service) {
		Long runTime = System.currentTimeMillis() - startTime;
		writeMeta("Total time: " + runTime.toString());
		finalLog();
		String reason="Didn't accomplish the task.";
		String comment="";
		
		System.out.println("Rejecting task");
		try {
		  Thread.sleep(15000);
		}catch(Exception e) {
		  System.out.println("You have got exception!");
		}
		Iterator<Entry<KeyEventDescription, Integer>> it=voteLog.entrySet().iterator();
		while(it.hasNext()){
			String[] commentArray={comment};
			Map.Entry<KeyEventDescription, Integer> pairs=it.next();
			KeyEventDescription ked=pairs.getKey();
			
			//check if this is the special worker
			if(ked.worker.contains("special"))
				continue;
			try{
					System.out.println("Rejecting assignment: "+ked.assignment);
				// A failure here is logged and the loop carries on with the next assignment.
				service.rejectAssignment(ked.assignment, comment);
			}
			catch(Exception err){
				System.out.println("Error rejecting worker! - "+pairs.getKey().worker.substring(0, pairs.getKey().worker.indexOf("|")));
			}
		}
	}
	
    /**
     * Handle the choice each player has made for the actions the character should take 
     * @param ked The description of the key press and who requested it
     */
	public abstract boolean input(KeyEventDescription ked); 
	
	/*
	 *  The function called when the observer presses a button.
	 */
	public boolean input_obs(KeyEventDescription ked, int level) {
		// By default, observer presses are ignored.
		return false;
	}
	
	public void firstVote(){
		startTime = System.currentTimeMillis();
	}
	
	public void doAction(EventDescription ed){
		ed.doAction();
	}
	
	public String getLastAction() {
		if (lastKeyEvent != null)
			return lastKeyEvent.action;
		else
			return null;
	}
	
	//Restart / reset the game
	public void restart(){
		// payRate, startTime and the open log writers are kept, so the reset marker lands in the
		// same files.
		voteLog.clear();
		weights.clear();
		weightAvrg.clear();
		history.clear();
		voters.clear();
		votes.clear();
		totalVotes=0;
		epochCount=0;
		epochsWithActivity=0;
		activeEpochs=0;
		
		 try {
			rawOut.write("----- THRESHOLD HIT: RESETTING -----");
			rawOut.flush();
			metaOut.write("----- THRESHOLD HIT: RESETTING -----");
			metaOut.flush();
		} catch (IOException e) {
			System.out.println("Restart logging error: " + e.toString());
		}
	}
	
	public void writeMeta(String text) {
		try {
			metaOut.write(text + "\n");
			// Flushing each line keeps the log complete even when the process exits through
			// System.exit.
			metaOut.flush();
		} catch (IOException e) {
			System.out.println("Logging error: " + e.toString());
		}
	}
	
	public void writeData(String text) {
		try {
			rawOut.write(text + "\n");
			rawOut.flush();
		} catch (IOException e) {
			System.out.println("Logging error: " + e.toString());
		}
	}
	
	public abstract void finalLog();
}
