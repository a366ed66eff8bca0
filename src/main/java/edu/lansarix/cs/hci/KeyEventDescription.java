/*
 * Holds one player's key request (worker, assignment, action, time), built directly or parsed from
 * colon-delimited text. doAction sends the action through the shared static writer and logs a
 * timestamped line to the static recorder. Equality and hashing use only the worker, so any map
 * keyed by these objects keeps one entry per worker.
 */
package edu.lansarix.cs.hci;

import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class KeyEventDescription extends EventDescription {
	public int action_port=1492;
    String action;  //What is the action that will be executed?
    long time;		//When did the user want the action to be executed?
    public static Socket client;
    public static PrintWriter out;
    public static BufferedWriter rec;
   	public static long startTime;
    
    
	KeyEventDescription(String worker, String assignment, String action,long time) {
		this.worker = worker;
		this.assignment = assignment;
		this.action = action;
		this.time = time;
	} 
    
	/**
	 * Needs exactly four pieces, e.g. "w:a:left:5" gives action "left", time 5; any other count
	 * makes the whole string the action.
	 */
	KeyEventDescription(String colonDelimited) {
		String[] pieces = colonDelimited.split(":");
		
		if(pieces.length==4) {
			this.worker = pieces[0];
			this.assignment = pieces[1];
			this.action = pieces[2];
			this.time=Long.parseLong(pieces[3]);
		}
		else {
			this.worker="";
			this.assignment="";
			this.action = colonDelimited;
			this.time=0;
		}
	} 
	
	/**
	 * The static out, rec and startTime must be set first; any exception is caught and printed.
	 */
	public void doAction() {
		System.out.println("Emulating key press: "+action);
		try {
			if(!out.checkError()){
				out.print(action+"\r\n");
				out.flush();
				System.out.println("Sent key press: "+action);
				int timeStamp=(int)(System.currentTimeMillis()-KeyEventDescription.startTime);
				rec.write(timeStamp+" "+action+"\n");
				rec.flush();
			}
			else{
				System.out.println("There is an error! (???) [doAction()]");
			}
		}
		catch(Exception e) {
			System.out.println("Failed to send command: "+e.toString());
		}

		return;
	}
	
	public int hashCode() {
		return worker.hashCode();
	}
	
	/**
	 * Two events from one worker with different actions count as equal, matching hashCode.
	 */
	public boolean equals(Object o) {
		return ((KeyEventDescription) o).worker.equals(this.worker);
	}
	
}
