package app.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * The one socket to the game server, shared by the account requests and TableClient, and the
 * login that goes with it.
 * 
 * An account request is sent in the clear as the byte 25, the request code, the number of
 * strings and the strings (UTF); the server answers with a status byte, and on status 0 with
 * the session id (UTF). TableClient's packets start with the byte 26 instead.
 */
public class Connection {

	/**
	 * One instance per program: getInstance creates it on first use and never replaces it, so the
	 * socket and the login are shared by every caller.
	 */
	private static Connection instance;

	private String gameServer = "socket://localhost:7700";

	private SocketConnection socket;

	private InputStream input;

	private OutputStream output;

	private String sessionId;

	private String username;

	private String password;

	private boolean loggedIn;

	/**
	 * Until this time TableClient may wait quietly for a reply before it polls.
	 */
	public long deadline;

	/**
	 * The status of the last account request that failed, 6 when the server could not be
	 * reached; 0 after a success.
	 */
	public int lastError;

	private Connection() {
	}

	public static Connection getInstance() {
		if (instance == null) {
			instance = new Connection();
		}
		return instance;
	}

	public void setGameServer(String address) {
		gameServer = address;
	}

	/**
	 * @return whether the socket is open; closing either stream closes it
	 */
	public boolean isConnected() {
		try {
			// getAddress throws once the socket is closed, which is how a socket closed through
			// one of its streams shows as not connected.
			return socket != null && socket.getAddress() != null;
		} catch (IOException e) {
			return false;
		}
	}

	public InputStream getInputStream() throws IOException {
		open();
		return input;
	}

	public OutputStream getOutputStream() throws IOException {
		open();
		return output;
	}

	/**
	 * Connects when the socket is not open, and logs in again with the saved name and password
	 * when the login was not ended.
	 */
	private void open() throws IOException {
		if (isConnected()) {
			return;
		}
		// Clears the streams of a socket that closed on its own before a new one is opened.
		drop();
		try {
			socket = (SocketConnection) Connector.open(gameServer);
			input = socket.openInputStream();
			output = socket.openOutputStream();
		} catch (IOException e) {
			drop();
			lastError = 6;
			throw e;
		} catch (RuntimeException e) {
			drop();
			lastError = 6;
			throw new IOException();
		}
		// a new socket has nothing to wait for: TableClient polls at once
		deadline = System.currentTimeMillis();
		// A refused or failed re-login throws out of open, so the stream getters fail too instead
		// of handing out the new socket.
		if (loggedIn) {
			request(2, username, password);
		}
	}

	/**
	 * Sends an account request: 1 string tells a friend (email), 2 log in (name, password), 3
	 * create an account (name, password, email).
	 * 
	 * @throws IOException with lastError set when the server refuses or cannot be reached
	 */
	public void request(int code, String... values) throws IOException {
		// Cleared first so an earlier refusal does not linger after a success; open sets 6 itself
		// when it cannot connect.
		lastError = 0;
		open();
		int status;
		try {
			DataOutputStream out = new DataOutputStream(output);
			out.write(25);
			out.write(code);
			// The string count goes out as a single byte.
			out.write(values.length);
			for (int i = 0; i < values.length; i++) {
				out.writeUTF(values[i]);
			}
			out.flush();
			DataInputStream in = new DataInputStream(input);
			status = in.read();
			if (status == 0) {
				String session = in.readUTF();
				// Only log in and create account, with two or more strings, start a session; tell
				// a friend leaves the saved login as it is.
				if (values.length > 1) {
					sessionId = session;
					username = values[0];
					password = values[1];
					loggedIn = true;
				}
				return;
			}
		} catch (IOException e) {
			status = -1;
		}
		// Status -1 means the stream ended or broke: the socket is dropped, the login ended, and
		// the caller sees 6. A refusal above 0 keeps both the socket and the login.
		if (status < 0) {
			drop();
			loggedIn = false;
			status = 6;
		}
		lastError = status;
		throw new IOException();
	}

	/**
	 * Closes the socket and ends the login.
	 */
	public void close() {
		// The name and password stay, for the login screen and for save.
		drop();
		loggedIn = false;
		sessionId = null;
	}

	private void drop() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		socket = null;
		input = null;
		output = null;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * Keeps the name and password in the settings record.
	 */
	public void save(DataOutputStream out) throws IOException {
		out.writeUTF(username == null ? "" : username);
		out.writeUTF(password == null ? "" : password);
	}

	public void load(DataInputStream in) throws IOException {
		username = in.readUTF();
		password = in.readUTF();
		// save writes an empty name when none is set; it loads back as no name and no password.
		if (username.length() == 0) {
			username = null;
			password = null;
		}
	}
}
