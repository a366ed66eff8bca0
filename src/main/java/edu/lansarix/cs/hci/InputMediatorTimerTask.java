package edu.lansarix.cs.hci;

import java.util.TimerTask;

public class InputMediatorTimerTask extends TimerTask {
	TimeWindowInputMediator twim;
	
	InputMediatorTimerTask(TimeWindowInputMediator twim) {
		this.twim = twim;
	}
	
	/**
	 * This runs on the java.util.Timer thread, and an exception thrown here cancels that Timer.
	 */
	public void run() {
		twim.timeCallback();
	}
}
