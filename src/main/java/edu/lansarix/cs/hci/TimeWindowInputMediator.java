/*
 * Runs a timer task, built on this mediator, every windowTime milliseconds from construction;
 * subclasses implement timeCallback as per-epoch vote processing.
 */
package edu.lansarix.cs.hci;

import java.util.Timer;

public abstract class TimeWindowInputMediator extends InputMediator {

	Timer timer;
	InputMediatorTimerTask imtt = new InputMediatorTimerTask(this);
	
	int windowTime;

	public TimeWindowInputMediator(int windowTime, double payrate){
		super(payrate);
		timer = new Timer();
		this.windowTime = windowTime;
		
		// Delay 0 lets the task fire before subclass constructors finish, so subclass callbacks
		// return early while their maps are null; windowTime must be positive or Timer throws.
		timer.schedule(imtt, 0, windowTime);
	}

	abstract public void timeCallback();
}
