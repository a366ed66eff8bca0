/*
 * Checks each mediator by closing windows by hand with timeCallback and comparing the keys that
 * reached the application. Some tests also check the workers' weights, the leader counters or the
 * last action.
 */
package edu.lansarix.cs.hci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each mediator's rule, shown by the keys that reach the application. */
public class MediatorsTest extends MediatorTest {

	@Test
	public void aChangedVoteMovesToTheNewAction() throws Exception {
		// The same votes go through both the plain and the weighted mediator; keysInMemory runs
		// again so that each mediator's keys are compared on their own.
		for(TimeWindowInputMediator m : new TimeWindowInputMediator[] {
				make(() -> new VoteInputMediator(NO_TICK, 0.02)), make(() -> new WeightedVoteInputMediator(NO_TICK, 0.02))}) {
			keysInMemory();
			send(m, "w1:a1:up:0", "w2:a2:up:0", "w3:a3:up:0", "w4:a4:up:0", "w5:a5:left:0", "w6:a6:left:0", "w7:a7:left:0");
			// send returns whether the line brought in a new voter; a changed vote returns false.
			assertFalse("a changed vote is no new voter", send(m, "w1:a1:down:0"));
			send(m, "w2:a2:down:0");
			m.timeCallback();
			// up 2, left 3, down 2; had the old votes stayed, up would have 4
			assertEquals("left", keys());
		}
	}

	@Test
	public void weightedVoteCountsVotesByWeight() throws Exception {
		WeightedVoteInputMediator m = make(() -> new WeightedVoteInputMediator(NO_TICK, 0.02));
		// A line from the UNSET worker brings in no new voter.
		assertFalse(send(m, "UNSET:a0:down:0"));
		send(m, "w1:a1:up:0", "w2:a2:up:0", "w3:a3:left:0");
		m.timeCallback();
		assertEquals("up", keys());
		assertTrue("w1 agreed with the crowd, w3 did not", weight(m, "w1") > weight(m, "w3"));
		// one vote against one: the heavier voter's action wins, whichever it is
		send(m, "w1:a1:up:0", "w3:a3:left:0");
		m.timeCallback();
		send(m, "w1:a1:left:0", "w3:a3:up:0");
		m.timeCallback();
		assertEquals("up up left", keys());
		assertEquals("left", m.getLastAction());
	}

	@Test
	public void leaderPassesAtOnceThenTheCrowdDecidesAndTheHighestWeightLeads() throws Exception {
		LeaderInputMediator m = make(() -> new LeaderInputMediator(NO_TICK, 0.02));
		// in the first window each new voter takes the lead
		send(m, "w2:a2:up:0", "w3:a3:up:0", "w1:a1:left:0");
		assertEquals("up up left", keys());
		m.timeCallback();
		assertEquals("the leader's action ends the window", "up up left left", keys());
		send(m, "w2:a2:down:0", "w3:a3:down:0");
		m.timeCallback();
		assertEquals("the silent leader leaves it to the crowd", "up up left left down", keys());
		send(m, "w2:a2:right:0");
		assertEquals("w2 agreed most and leads", "up up left left down right", keys());
		assertEquals("right", m.getLastAction());
		assertEquals(3, m.leaderSwaps);
		assertEquals(3, m.leaderCount);
	}

	@Test
	public void leaderWeightsGoBackToTheStartEveryFiftiethWindow() throws Exception {
		LeaderInputMediator m = make(() -> new LeaderInputMediator(NO_TICK, 0.02));
		send(m, "w1:a1:up:0");
		// w1 voted only once, and its weight stays at 0.9 × 0.5 + 0.1 = 0.55 until the fiftieth
		// window sets it back to 0.5.
		while(m.epochCount < 49)
			m.timeCallback();
		assertEquals(0.55, weight(m, "w1"), 1e-9);
		m.timeCallback();
		assertEquals(0.5, weight(m, "w1"), 1e-9);
	}

	@Test
	public void soloPassesOnlyTheLeadersKeysAndScoresWeights() throws Exception {
		SoloInputMediator m = make(() -> new SoloInputMediator(NO_TICK, 0.02));
		send(m, "w2:a2:up:0", "w3:a3:up:0", "w1:a1:left:0");
		m.timeCallback();
		assertEquals("up up left", keys());
		// Only w1's right passes; w2's downs do not pass, even when repeated.
		send(m, "w2:a2:down:0", "w1:a1:right:0", "w2:a2:down:0");
		m.timeCallback();
		assertEquals("up up left right", keys());
		assertEquals("right", m.getLastAction());
		assertTrue("w3 was silent", weight(m, "w3") < weight(m, "w2"));
	}

	@Test
	public void stickyLeaderLetsTheCrowdActOnlyWhileTheLeaderIsSilent() throws Exception {
		StickyLeaderInputMediator m = make(() -> new StickyLeaderInputMediator(NO_TICK, 0.02));
		send(m, "w2:a2:up:0", "w3:a3:left:0", "w1:a1:up:0");
		m.timeCallback();
		assertEquals("the leader voted: nothing more", "up left up", keys());
		// w2 pressed up 3 times of 4: 3/4 for each up, 1/4 for left, against w3's whole 1 for left
		send(m, "w2:a2:up:0", "w2:a2:up:0", "w2:a2:left:0", "w2:a2:up:0", "w3:a3:left:0");
		assertEquals("up left up", keys());
		// With the leader w1 silent, the crowd decides: up has 3 × 3/4 = 2.25 against left's 1/4 +
		// 1 = 1.25.
		m.timeCallback();
		assertEquals("up left up up", keys());
		assertEquals("up", m.getLastAction());
	}

	@Test
	public void stickyLeaderShieldHoldsBackADropOfTheLeadersWeight() throws Exception {
		StickyLeaderInputMediator m = make(() -> new StickyLeaderInputMediator(NO_TICK, 0.02));
		send(m, "w2:a2:up:0", "w3:a3:up:0", "w1:a1:up:0");
		m.timeCallback();
		double before = weight(m, "w1");
		send(m, "w1:a1:left:0", "w2:a2:up:0", "w3:a3:up:0");
		m.timeCallback();
		// the leader agreed 1/3 with the crowd; the shield grew by 3% when the weight rose
		double unshielded = 0.9 * before + 0.1 / 3;
		assertEquals(unshielded + 0.3 * 1.03 * (before - unshielded), weight(m, "w1"), 1e-9);
		// All three workers voted up in the first window, so they started this window at the same
		// weight. w2 agreed 2/3 with the crowd, and its weight follows the plain rule with no
		// shield term.
		assertEquals(0.9 * before + 0.1 * 2 / 3, weight(m, "w2"), 1e-9);
	}

	@Test
	public void chainPassesOnlyTheLeadersKeys() throws Exception {
		ChainInputMediator m = make(() -> new ChainInputMediator(NO_TICK, 0.02));
		assertFalse(send(m, "UNSET:a0:down:0"));
		send(m, "w1:a1:up:0");
		m.timeCallback();
		// Only the leader w1's down passes; the crowd's two lefts do not.
		send(m, "w2:a2:left:0", "w3:a3:left:0", "w1:a1:down:0");
		m.timeCallback();
		assertEquals("up down", keys());
		assertEquals("down", m.getLastAction());
	}

	@Test
	public void chainDrawsAVoterAsLeaderAfterMoreThanFiveWindowsWithoutTheLeader() throws Exception {
		ChainInputMediator m = make(() -> new ChainInputMediator(NO_TICK, 0.02));
		send(m, "w1:a1:up:0");
		m.timeCallback();
		// In these six windows the leader w1 is silent and w2 is the only voter, so the draw can
		// pick only w2.
		for(int window = 1; window <= 6; window++) {
			send(m, "w2:a2:left:0");
			m.timeCallback();
		}
		assertEquals("up", keys());
		send(m, "w2:a2:down:0");
		assertEquals("up down", keys());
	}

	@Test
	public void echoPassesEveryKeyAtOnce() throws Exception {
		EchoInputMediator m = make(() -> new EchoInputMediator(NO_TICK, 0.02));
		// UNSET's right neither passes nor brings in a new voter.
		assertFalse(send(m, "UNSET:a0:right:0"));
		send(m, "w1:a1:up:0", "w2:a2:left:0", "w3:a3:down:0");
		// Echo passes each key as it comes in, so the last action is down before any window
		// closes.
		assertEquals("down", m.getLastAction());
		m.timeCallback();
		send(m, "w2:a2:right:0");
		m.timeCallback();
		assertEquals("up left down right", keys());
		assertEquals("right", m.getLastAction());
	}

	@Test
	public void endUserCountsSpecialWorkersDouble() throws Exception {
		EndUserInputMediator m = make(() -> new EndUserInputMediator(NO_TICK, 0.02));
		send(m, "w1:a1:up:0");
		assertTrue("the first vote starts the clock", m.startTime > 0);
		m.timeCallback();
		// w1's up passes once on input and once more when the window closes.
		assertEquals("up up", keys());
		assertFalse(send(m, "UNSET:a0:down:0"));
		// w1 leads but is silent: three new voters count 0.5 each, the special one 2.0
		send(m, "w2:a2:up:0", "w3:a3:up:0", "w4:a4:up:0", "special1:a5:left:0");
		m.timeCallback();
		// Up scores 3 × 0.5 = 1.5 against left's 2.0, so left passes.
		assertEquals("up up left", keys());
	}
}
