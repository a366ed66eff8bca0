package edu.lansarix.cs.hci;

import java.util.ArrayList;

/**
 * Time-window input mediator that tracks a leading worker.
 */
public abstract class LeaderTimeWindowInputMediator extends TimeWindowInputMediator {
	ArrayList<KeyEventDescription> leaderList = null;
	KeyEventDescription prevLeader = null;
	/**
	 * Stays null until the first input. prevLeader is a copy that is refreshed on every input.
	 */
	KeyEventDescription leader = null;
	
	int leaderCount = 0;
	int leaderSwaps = 0;
	/**
	 * Creates a mediator with callback windows and the given pay rate, and
	 * initalizes data structures.
	 * 
	 * @param windowTime
	 * @param payrate
	 */
	public LeaderTimeWindowInputMediator(int windowTime, double payrate) {
		super(windowTime, payrate);
		leaderList = new ArrayList<KeyEventDescription>();
		leader = null;
	}
	
	/**
	 * Counts a change of leader since the last input and each leader not seen before, then
	 * remembers the current leader.
	 */
	void trackLeader() {
		if(prevLeader != null && !leader.equals(prevLeader))
		{
			leaderSwaps++;
			if(!leaderList.contains(leader))
			{
				leaderCount++;
				leaderList.add(leader);
			}
		}
		// A separate copy is stored, so prevLeader is not the same object as leader.
		prevLeader = new KeyEventDescription(leader.worker, leader.assignment, leader.action, leader.time);
	}
}
