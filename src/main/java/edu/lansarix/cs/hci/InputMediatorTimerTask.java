package edu.lansarix.cs.hci;

import java.util.TimerTask;

public class InputMediatorTimerTask extends TimerTask {
	TimeWindowInputMediator twim;
	
	InputMediatorTimerTask(TimeWindowInputMediator twim) {
		this.twim = twim;
	}
	
	/**
	 * This runs on the java.util.Timer thread, and an exception thrown here cancels that Timer.
	 * The mediator's lock keeps its maps from the input thread meanwhile.
	 */
	public void run() {
		synchronized(twim) {
			twim.timeCallback();
		}
	}
}
