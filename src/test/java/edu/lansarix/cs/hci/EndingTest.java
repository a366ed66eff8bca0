/*
 * Tests how a mediator's task ends: paying, rejecting and restarting. A RequesterService subclass
 * writes each approval, bonus and rejection into a list of short strings before passing it on, so
 * the tests can check the exact requests made. Each window is closed by calling timeCallback by
 * hand.
 */
package edu.lansarix.cs.hci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.amazonaws.mturk.service.axis.RequesterService;

public class EndingTest extends MediatorTest {
	List<String> requests = new ArrayList<String>();

	/**
	 * Each override records the request and then calls super, so the requests still print as they
	 * would in a real run.
	 */
	RequesterService service = new RequesterService() {
		public void approveAssignments(String[] assignments, String[] comments, String comment, Object callback) {
			requests.add("approve " + String.join(",", assignments));
			super.approveAssignments(assignments, comments, comment, callback);
		}

		public void grantBonus(String worker, double amount, String assignment, String reason) {
			requests.add("bonus " + worker + " " + assignment + " " + amount);
			super.grantBonus(worker, amount, assignment, reason);
		}

		public void rejectAssignment(String assignment, String comment) {
			requests.add("reject " + assignment);
			super.rejectAssignment(assignment, comment);
		}
	};

	@Test
	public void payingApprovesEachWorkerOnceWithWindowsTimesRateInCents() throws Exception {
		VoteInputMediator m = make(() -> new VoteInputMediator(NO_TICK, 0.015));
		// w1 votes under a1 in the first window and under a4 in the second, so one worker holds
		// two assignments.
		send(m, "w1:a1:up:0", "w2:a2:up:0", "special1:a3:left:0");
		m.timeCallback();
		send(m, "w1:a4:down:0", "w2:a2:down:0");
		m.timeCallback();
		send(m, "w2:a2:up:0");
		m.timeCallback();
		m.payWorkers(service);

		// w2 voted in 3 windows: 3 x 0.015 = 0.045, truncated to 0.04
		assertTrue(requests.toString(), requests.contains("approve a2") && requests.contains("bonus w2 a2 0.04"));
		// w1's first assignment is approved and paid, the second rejected; special workers are skipped
		String first = requests.contains("approve a1") ? "a1" : "a4";
		String second = first.equals("a1") ? "a4" : "a1";
		assertTrue(requests.toString(), requests.containsAll(Arrays.asList("approve " + first, "bonus w1 " + first + " 0.01", "reject " + second)));
		// There are five requests in all: an approval and a bonus for w2, an approval, a bonus and
		// a rejection for w1, and nothing for special1.
		assertEquals(requests.toString(), 5, requests.size());

		// The four epochs are make's first tick plus the three windows closed here; the six active
		// epochs are w1's two windows, w2's three and special1's one.
		Matcher end = Pattern.compile("Total time: (\\d+)\n\n\nEnding\\. Total epochs: 4\n.*Total Active Epochs: 6\n$", Pattern.DOTALL).matcher(log("Stats"));
		assertTrue(log("Stats"), end.find());
		assertTrue(end.group(1), Long.parseLong(end.group(1)) < 60000);
	}

	@Test
	public void rejectingRejectsEveryAssignment() throws Exception {
		VoteInputMediator m = make(() -> new VoteInputMediator(NO_TICK, 0.02));
		send(m, "w1:a1:up:0", "w2:a2:left:0");
		m.timeCallback();
		m.rejectWorkers(service);
		// The requests are compared as sets, so the order of the rejections does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("reject a1", "reject a2")), new HashSet<String>(requests));
	}

	@Test
	public void restartClearsTheTaskMarksTheLogsAndStartsAfresh() throws Exception {
		WeightedVoteInputMediator m = make(() -> new WeightedVoteInputMediator(NO_TICK, 0.02));
		send(m, "w1:a1:up:0", "w2:a2:up:0");
		m.timeCallback();
		send(m, "w2:a2:down:0");
		// The restart comes before the window with w2's down is closed, so that vote never reaches
		// the application.
		m.restart();
		assertTrue(m.votes.isEmpty() && m.voters.isEmpty() && m.weights.isEmpty() && m.voteLog.isEmpty());
		assertTrue(log("Data").contains("----- THRESHOLD HIT: RESETTING -----"));
		assertTrue(log("Stats").contains("----- THRESHOLD HIT: RESETTING -----"));

		assertTrue("a new voter again", send(m, "w2:a2:left:0"));
		m.timeCallback();
		assertEquals("up left", keys());
		// 0.9 × 0.5 + 0.1 = 0.55 is a fresh weight: w2 was the only voter in the first window
		// after the restart, so it agreed fully with the crowd.
		assertEquals(0.9 * 0.5 + 0.1, m.weights.get(new KeyEventDescription("w2:a2:left:0")), 1e-9);
		assertEquals(1, m.weights.size());
	}
}
