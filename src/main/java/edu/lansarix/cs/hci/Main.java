package edu.lansarix.cs.hci;

import com.amazonaws.mturk.service.axis.RequesterService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Starts one input mediator: java -cp target/classes edu.lansarix.cs.hci.Main MEDIATOR WINDOW_MS PAYRATE
 * Reads worker input lines "worker:assignment:action:time" from standard input; "restart" restarts
 * the task, "reject" ends it rejecting the workers, and the end of input ends it paying them.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		if(args.length != 3) {
			System.out.println("Usage: java -cp target/classes edu.lansarix.cs.hci.Main MEDIATOR WINDOW_MS PAYRATE");
			System.exit(1);
		}
		
		// The mediator's timer ticks at once, so the key output is ready before it exists
		KeyEventDescription.client = new Socket("localhost", new KeyEventDescription("").action_port);
		KeyEventDescription.out = new PrintWriter(KeyEventDescription.client.getOutputStream());
		KeyEventDescription.rec = new BufferedWriter(new FileWriter(new SimpleDateFormat("MM-dd_HH-mm-ss").format(new Date()) + "_Keys.log"));
		KeyEventDescription.startTime = System.currentTimeMillis();
		
		TimeWindowInputMediator mediator = (TimeWindowInputMediator) Class.forName("edu.lansarix.cs.hci." + args[0])
				.getConstructor(int.class, double.class).newInstance(Integer.parseInt(args[1]), Double.parseDouble(args[2]));
		Runtime.getRuntime().addShutdownHook(new ShutdownHook(mediator));
		
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = in.readLine()) != null && !line.equals("reject")) {
			// The timer thread shares the mediator's maps
			synchronized(mediator) {
				if(line.equals("restart"))
					mediator.restart();
				else
					mediator.input(new KeyEventDescription(line));
			}
		}
		
		synchronized(mediator) {
			// finalLog closes both writers, so no timeCallback may follow it
			mediator.timer.cancel();
			if(line == null)
				mediator.payWorkers(new RequesterService());
			else
				mediator.rejectWorkers(new RequesterService());
		}
		System.exit(0);
	}
}
