/*
 * Stand-in for the two programs the back end connects to: the controlled application on port
 * 1492, which takes one key press a line ("action\r\n"), and the game client on port 7777, which
 * takes "worker;msLeft!" leader reports on a new connection each window. It accepts connections
 * on its port one after another and prints what each one sends.
 *
 * Run: java stubs/Receiver.java PORT
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class Receiver {
	public static void main(String[] args) throws IOException {
		if(args.length != 1) {
			System.out.println("Usage: java stubs/Receiver.java PORT");
			System.exit(1);
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("Listening on port " + args[0]);
		while(true) {
			Socket client = server.accept();
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			String line;
			while((line = in.readLine()) != null) {
				System.out.println(line);
			}
			client.close();
		}
	}
}
