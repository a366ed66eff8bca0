/*
 * A thread that keeps a given input mediator and, when run, prints two status lines.
 */
package edu.lansarix.cs.hci;

public class ShutdownHook extends Thread {
	InputMediator im;

	public ShutdownHook(InputMediator input_mediator) {
		im = input_mediator;
	}

	@Override
	public void run() {
		System.out.println("Shutting down!");

		System.out.println("Done.");
	}

}
