/*
 * Stand-in for the Mechanical Turk requester service: the SDK is not served by Maven Central and
 * the payment service can't be reached here. It holds only the members InputMediator calls, and
 * each prints on standard output the request it stands for; nobody is paid or rejected.
 */
package com.amazonaws.mturk.service.axis;

public class RequesterService {

	public RequesterService() {
	}

	public void approveAssignments(String[] assignments, String[] comments, String comment, Object callback) {
		System.out.println("[RequesterService stand-in] Approve assignments: " + String.join(", ", assignments) + " (comment: \"" + comment + "\")");
	}

	public void grantBonus(String worker, double amount, String assignment, String reason) {
		System.out.println("[RequesterService stand-in] Grant bonus: $" + amount + " to worker " + worker + " for assignment " + assignment + " (reason: \"" + reason + "\")");
	}

	public void rejectAssignment(String assignment, String comment) {
		System.out.println("[RequesterService stand-in] Reject assignment: " + assignment + " (comment: \"" + comment + "\")");
	}
}
