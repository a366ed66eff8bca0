package edu.lansarix.cs.hci;

import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.junit.Before;

/**
 * Drives a mediator as Main joins it, with the key output in memory; the tests close each window
 * themselves, so the mediators are made with a window that never ends on its own.
 */
abstract class MediatorTest {
	static final int NO_TICK = 1000000;
	StringWriter keys;
	String logName;

	@Before
	public void keysInMemory() {
		keys = new StringWriter();
		KeyEventDescription.out = new PrintWriter(keys);
		KeyEventDescription.rec = new BufferedWriter(new StringWriter());
		KeyEventDescription.startTime = System.currentTimeMillis();
	}

	/** Makes the mediator in a second of its own (its logs are named to the second) and lets its first tick pass. */
	<M extends TimeWindowInputMediator> M make(Supplier<M> mediator) throws Exception {
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		logName = new SimpleDateFormat("MM-dd_HH-mm-ss").format(new Date());
		M m = mediator.get();
		// the timer runs its tasks one at a time, in the order they are due
		CountDownLatch firstTickDone = new CountDownLatch(1);
		m.timer.schedule(new TimerTask() {
			public void run() {
				firstTickDone.countDown();
			}
		}, 1);
		firstTickDone.await();
		return m;
	}

	static boolean send(InputMediator m, String line) {
		return m.input(new KeyEventDescription(line));
	}

	static void send(InputMediator m, String... lines) {
		for(String line : lines)
			send(m, line);
	}

	static double weight(InputMediator m, String worker) {
		return m.weights.get(new KeyEventDescription(worker, "", "", 0));
	}

	/** The keys that reached the application so far, space-separated. */
	String keys() {
		return keys.toString().replace("\r\n", " ").trim();
	}

	String log(String kind) throws Exception {
		return new String(Files.readAllBytes(Paths.get(logName + "_" + kind + ".log")));
	}
}
