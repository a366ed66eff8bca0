package edu.lansarix.cs.hci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GamingLeaderInputMediatorTest extends MediatorTest {
	/** The reports to the game client, one a connection; it listens as long as the JVM runs, since a mediator with no listener ends the process. */
	static final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
	static {
		Thread gameClient = new Thread(() -> {
			try(ServerSocket server = new ServerSocket(7777)) {
				while(true) {
					try(Socket report = server.accept()) {
						reports.add(new BufferedReader(new InputStreamReader(report.getInputStream())).readLine());
					}
				}
			}
			catch(Exception e) {
				reports.add(e.toString());
			}
		});
		gameClient.setDaemon(true);
		gameClient.start();
	}

	GamingLeaderInputMediator m;

	@Before
	public void noEarlierReports() {
		reports.clear();
	}

	@After
	public void stopTicking() throws Exception {
		m.timer.cancel();
		Thread.sleep(300);
	}

	/** The next report that names a leader. */
	static String report() throws Exception {
		String report;
		do {
			report = reports.poll(3, TimeUnit.SECONDS);
			assertNotNull("a report each window", report);
		} while(report.startsWith("NOLEADER;"));
		return report;
	}

	@Test
	public void leaderPassesAtOnceTheCrowdActsForASilentLeaderAndEachWindowIsReported() throws Exception {
		m = make(() -> new GamingLeaderInputMediator(NO_TICK, 0.02));
		assertFalse(send(m, "UNSET:a0:down:0"));
		send(m, "w1:a1:up:0");
		assertEquals("up", keys());
		m.timeCallback();
		assertTrue(report().matches("w1;(1[0-4]|[1-9])?[0-9]{3}!"));

		send(m, "w2:a2:left:0", "w3:a3:left:0");
		assertEquals("up", keys());
		m.timeCallback();
		assertEquals("up left", keys());
		assertEquals("w2 agreed and leads a new term", "w2;15000!", report());

		// the leader presses two keys, both pass
		send(m, "w2:a2:up:0", "w2:a2:left:0", "w3:a3:down:0");
		m.timeCallback();
		assertEquals("up left up left", keys());
		assertTrue(report().startsWith("w2;"));

		m.finalLog();
		String stats = log("Stats");
		assertTrue(stats, stats.contains("Max Concurrent Voters: 2\n"));
		assertTrue(stats, stats.contains("Average agreement level of worker (w1): 1.0{1 total votes}"));
		assertTrue(stats, stats.contains("Average weight for worker (w2): 0.5725{2 total votes}"));
		assertFalse(stats, stats.contains("NaN") || stats.contains("null"));
	}

	/** Waits for the given report, then for one more: the timer goes on. */
	static void awaitReportThenMore(String expected) throws Exception {
		while(!report().equals(expected));
		report();
	}

	@Test(timeout = 20000)
	public void afterItsTermTheLeaderHandsOverByLottery() throws Exception {
		m = make(() -> new GamingLeaderInputMediator(100, 0.02));
		synchronized(m) {
			m.leaderTimeSpan = 300;
			send(m, "w2:a2:up:0", "w1:a1:up:0");
		}
		// both weigh the same, and w1 comes first, so only the lottery makes w2 leader
		awaitReportThenMore("w2;300!");
	}

	@Test(timeout = 20000)
	public void aLeaderWithNoRivalKeepsControlForANewTerm() throws Exception {
		m = make(() -> new GamingLeaderInputMediator(100, 0.02));
		synchronized(m) {
			m.leaderTimeSpan = 300;
			send(m, "w1:a1:up:0");
		}
		awaitReportThenMore("w1;300!");
	}
}
