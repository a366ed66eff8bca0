/*
 * Runs Main as its own JVM with a vote mediator and a one-second window. The test plays the
 * controlled application on port 1492 and types worker lines into the process's standard input. It
 * then checks the keys received and the payment requests printed on standard output.
 */
package edu.lansarix.cs.hci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MainTest {

	/** Three workers vote over two windows; each window's majority reaches the application, then all are paid. */
	@Test(timeout = 60000)
	public void voteRunSendsEachWindowsMajorityAndPays() throws Exception {
		// The listener opens before the process starts, since Main connects to the key output at
		// once.
		try(ServerSocket application = new ServerSocket(1492)) {
			Process backEnd = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					"edu.lansarix.cs.hci.Main", "VoteInputMediator", "1000", "0.02").start();
			StringBuffer output = new StringBuffer();
			// Standard output is drained on its own thread, so the child process cannot block on a
			// full pipe.
			new Thread(() -> copy(new BufferedReader(new InputStreamReader(backEnd.getInputStream())), output)).start();
			BufferedReader ticks = new BufferedReader(new InputStreamReader(backEnd.getErrorStream()));
			Socket keys = application.accept();
			BufferedReader received = new BufferedReader(new InputStreamReader(keys.getInputStream()));
			PrintWriter input = new PrintWriter(backEnd.getOutputStream(), true);

			while(!ticks.readLine().equals("callback"));  // the first window has begun
			new Thread(() -> copy(ticks, new StringBuffer())).start();
			input.println("w1:a1:up:0");
			input.println("w2:a2:up:0");
			input.println("w3:a3:left:0");
			// Up wins 2 to 1 against left in the first window; down wins 2 to 1 against left in
			// the second.
			assertEquals("up", received.readLine());
			input.println("w1:a1:left:0");
			input.println("w2:a2:down:0");
			input.println("w3:a3:down:0");
			assertEquals("down", received.readLine());
			// Closing standard input ends Main's input loop, so Main pays the workers and exits.
			input.close();

			assertTrue(backEnd.waitFor(40, TimeUnit.SECONDS));
			assertEquals(null, received.readLine());
			for(String worker : new String[] {"1", "2", "3"}) {
				assertTrue(output.toString(), output.indexOf("Approve assignments: a" + worker) >= 0);
				assertTrue(output.toString(), output.indexOf("to worker w" + worker + " for assignment a" + worker) >= 0);
			}
			assertTrue(output.toString(), output.indexOf("Shutting down!") >= 0);
		}
	}

	/**
	 * Any exception is appended to the text, so it shows up in the assertion messages.
	 */
	static void copy(BufferedReader in, StringBuffer to) {
		try {
			String line;
			while((line = in.readLine()) != null)
				to.append(line).append('\n');
		}
		catch(Exception e) {
			to.append(e);
		}
	}
}
