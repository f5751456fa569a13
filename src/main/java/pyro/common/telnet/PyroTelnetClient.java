package pyro.common.telnet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Line-based client: each command goes out as one line, and exactly one line is read back as the
 * reply.
 */
public class PyroTelnetClient {

		private Socket socket; 
		private BufferedWriter out; 
		private BufferedReader in; 
		/**
		 * Read timeout in milliseconds (10*1000 gives ten seconds). It is set on the socket before
		 * every read.
		 */
		private int TIME_OUT = 10*1000; 
		private String host; 
		private int port; 
		private boolean running = false; 

		/**
		 * This is the constructor used to initialize the client sockets etc 
		 * @param host Hostname or ip address of the telnet server 
		 * @param port port of the telnet server 
		 */
		public PyroTelnetClient(String host, int  port) { 
			this.host = host; 
			this.port = port; 
		}//end of method.		

		public boolean isConnected() { 
			return running; 
		}//end of method. 

		/** 
		 * open connection to telnet server 
		 * @throws Exception 
		 */ 
		public void connect() throws Exception {
			try {
				socket = new Socket(host, port); 
				out = new BufferedWriter (new OutputStreamWriter(socket.getOutputStream())); 
				in = new BufferedReader(new InputStreamReader(socket.getInputStream())); 
				// Set only after both streams exist, so isConnected() stays false if any earlier
				// step throws.
				running = true;
				System.out.println("Connected ....");
			} catch(Exception e) {
				e.printStackTrace();
				// A partly opened connection is closed before the wrapped exception is rethrown.
				disconnect(); 
				throw new Exception("EXCEPTION_OPENCONNECTION", e); 
			}
		}
		
		/**
		 * close telnet connection 
		 */ 
		public void disconnect() {
			try {
				// Cleared first, so isConnected() reports false even when close() throws.
				running = false; 
				socket.close(); 
				in = null; 
				out = null; 
			} catch(Exception e) {
				e.printStackTrace();
			}
		}//end of method. 
		
		/**
		 * send command to telnet server and recieves the response text from server
		 * @param cmd
		 * @return
		 * @throws Exception
		 */
		public synchronized  String sendCommand(String cmd) throws Exception {
			// Synchronized so one caller's command and reply line are not interleaved with another
			// caller's. A null cmd sends nothing and returns null.
			String resp = null;  
			if(cmd!=null) {
				try { 
					send(cmd); 
				} catch(Exception e) {
					e.printStackTrace();
					throw new Exception("EXCEPTION_SENDING", e); 
				}
				// A timeout is wrapped as EXCEPTION_READ_TIMEOUT, kept apart from other read
				// failures (EXCEPTION_READ).
				try {
					resp = read(); 
				}catch(SocketTimeoutException ste) { 
					ste.printStackTrace();
					throw new Exception("EXCEPTION_READ_TIMEOUT", ste); 
				} catch(Exception e) { 
					e.printStackTrace();
					throw new Exception("EXCEPTION_READ", e); 
				}
			}//end of if.
			return resp; 
		}//end of method.  
		
		/**
		 * send string to telnet server. 
		 * @param str
		 * @throws Exception
		 */
		private void send(String str) throws Exception {
			try {
				// When the stream is null, for example after disconnect(), nothing is written and
				// no error is raised.
				if(out!=null) {
					out.write(str); 
					out.write("\n"); 
					out.flush(); 
				}
			}catch(Exception e) { 
				e.printStackTrace();
				throw e; 
			}
		}//end of method 

		
		/**
		 * reads input string from telnet server. Only one line will be received for the read() method.
		 * @return
		 * @throws Exception
		 */
		private String read() throws Exception {
			String recv=null;
			try {
				if(socket ==null) { 
					throw new Exception("socket null"); 
				}//end of if. 
				socket.setSoTimeout(TIME_OUT);
				// readLine() returns null once the server closes the stream, and that null is
				// passed up as the response.
				if(in!=null) {
						recv = in.readLine(); 	
				}
			}
			catch (SocketTimeoutException ste)
			{
				throw ste; 
			}
			catch (IOException ioe) {
				System.out.println("Io Exception for "+ioe.getMessage());
				throw ioe;
			}
			return recv;  
		}
	  
}//end of class.
