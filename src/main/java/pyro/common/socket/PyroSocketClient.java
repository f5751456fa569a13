/*
 * Keeps a line-based TCP connection to one host and port, reconnecting whenever it drops. The run
 * loop connects, tells the listener, then polls the shared running flag. For each connection, a
 * Receiver thread reads lines into inQ and a Sender thread drains outQ to the socket. One
 * RequestHandler thread, started in the constructor and kept across reconnects, passes each
 * received line to the processor with this object as the reply channel. Both queues outlive a
 * connection, so lines queued while disconnected go out after the next connect; calling start
 * opens the connection.
 */
package pyro.common.socket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import pyro.common.util.PyroLogger;

public class PyroSocketClient extends Thread implements SocketMessageSender {

	private static PyroLogger log = PyroLogger.getLogger(PyroSocketClient.class);

	private String				host;
	private int				  port;
	private Socket				  socket;
	private Receiver			receiver;
	private Sender				sender;
	private SocketRequestProcessor	processor;
	/**
	 * Written by the run loop, disconnect and the Receiver, and read by both I/O threads; false
	 * ends their loops.
	 */
	private volatile boolean		 running;
	private BlockingQueue<String> inQ;
	private BlockingQueue<String> outQ;
	private String				  ping;
	private String				  regTag;
	private RequestHandler		  handler;
	private SocketListener		  sl=null;

	/**
	 * The processor also becomes the listener, since SocketRequestProcessor extends
	 * SocketListener; a later addListener replaces it.
	 */
	public PyroSocketClient(String name, String host, int port, SocketRequestProcessor processor) {
		super( name + " Server");
		this.host = host;
		this.port = port;
		this.processor = processor;
		addListener(processor);
		inQ = new LinkedBlockingQueue<String>();
		outQ = new LinkedBlockingQueue<String>();
		handler = new RequestHandler(name, processor);
		handler.start();
	}

	private void setRunning(boolean running){
		this.running = running;
	}

	private boolean isRunning(){
		return running;
	}

	public void sendMessage(String str){
		try {
			outQ.put(str);
		} catch (InterruptedException ex){
			log.info("EXCEPTION in sendMessage() : " + ex.getMessage());
		}
	}


	/**
	 * Blocks until a line is available; on interrupt it returns null, which RequestHandler skips.
	 */
	private String getMessage(){
		String str = null;
		try{
			str = inQ.take();
		}catch(InterruptedException ex){
			log.info("EXCEPTION in getMessage() : " + ex.getMessage());
		}
		return str;
	}

	public void run(){
		System.out.println("PyroSocketClient thread started ..");
		// Each pass is one connection: at least 5 s before connecting, up to 5 s to notice the
		// Receiver cleared running, then 1 s before the next attempt, so a dropped link is retried
		// within about 11 s. Any exception just starts the next pass.
		while( true ){
			try{
				connectToServer();
				if(sl!=null) sl.connected(new SocketEvent("Sockect Connected", this), getSocketMessageSender());
				while( running ){
					Thread.sleep(5000);
				}
				System.out.println( getName() + " >================>  Disconnected  ");
				// -1 is the only code that makes disconnect notify the listener.
				disconnect(-1);
				Thread.sleep(1000);
			}catch( Exception e ){
			}
		}
	}

	private void connectToServer(){		

		// disconnect leaves socket null, so after a drop this loop runs; it sleeps before each
		// attempt and stops once connect leaves a socket.
		while( (socket==null || (socket!=null && (!socket.isConnected() || socket.isClosed() || socket.isInputShutdown() || socket.isOutputShutdown())) ) ){
			try{
				Thread.sleep( 5000 );
			}catch(InterruptedException ioe){
				ioe.printStackTrace();
			}catch(Exception e){
				System.out.println("Exception");
			}
			connect(); 
			if( socket != null ) break;
		}    
		System.out.println( getName() + " >================>  Connected  " );
	}

	private void connect(){		

		try{
			// The Sender constructor writes regTag at once, so on each new connection the
			// registration line precedes anything waiting in outQ.
			socket = new Socket(host, port);
			receiver = new Receiver(getName(), ping);
			sender = new Sender(getName(), regTag);
			running = true;
			try{
				receiver.start();
			}catch(IllegalThreadStateException itse){
				itse.printStackTrace();
			}
			try{
				sender.start();
			}catch(IllegalThreadStateException itse){
				itse.printStackTrace();
			}
		}catch(UnknownHostException uhe){
			System.out.println( "Problem connecting to " + getName() + " -> Unknown Host Exception  " );
			disconnect(1);
		}catch(NoRouteToHostException nrthe){
			System.out.println("Problem connecting to  " + getName() + " -> No Route To Host Exception  " );
			disconnect(2);
		}catch(ConnectException ce){
			disconnect(3);
		}catch(IOException ioe){
			System.out.println( "Problem connecting to  " + getName() + " -> IO Exception " );
			disconnect(4);
		}catch(Exception e){
			/* General Exception. */
			disconnect(5);
		}
	}

	/**
	 * Only ex == -1 notifies the listener. With no Receiver yet, only the socket is closed. The
	 * socket is nulled even when closing fails, which sends connectToServer back to reconnecting.
	 */
	public void disconnect(int ex ){

		try{
			try{
				if(receiver!=null){ 
					if(sl!=null && ex==-1)sl.disconnected(new SocketEvent("Sockect Desconnected", this));
					// Stops both loops and ends a blocked read, so the joins return.
					setRunning(false);
					if (socket != null) socket.close();
					receiver.join();
					sender.join();
				}
			}catch(InterruptedException ie){
			}
			catch(Exception ie){
			}

			if (socket != null){
				socket.close();
			}
		}catch(IOException e){
		}
		finally{
			socket = null;
		}
	}
	
	/**
	 * Read by the Receiver on each read timeout, so it can be set before or after connecting; null
	 * sends nothing.
	 */
	public void setPing( String str ){
		ping = str;
	}
	
	/**
	 * Sent only when the next connection's Sender is built, not now.
	 */
	public void setRegTag( String regTag ){
		this.regTag = regTag;
	}
	
	public void addListener(SocketListener sl) {
		this.sl = sl;
	}
	
	public SocketMessageSender getSocketMessageSender(){
		return this;
	}
	
	class Receiver extends Thread{

		private BufferedReader in;

		public Receiver(String name, String ping){
			super(name + " Receiver");

			try {
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			}catch(IOException e){
				e.printStackTrace();
			}
		}

		public void run(){
			try{
				while ( isRunning() ){
					try{
						String strTag = receive();
						if(strTag!=null){
							log.info("Receiver : " + strTag);
							inQ.offer( strTag );
						}else{
							// readLine returns null when the peer closes the stream, and receive
							// also returns null after an IOException. Either way this connection
							// ends, and the run loop reports it with disconnect(-1).
							setRunning( false );
						}
						Thread.sleep(1);
					}catch(SocketTimeoutException ste){
						// After 30 s with no line, queues the ping, and Sender adds its own
						// newline when writing it.
						if( ping!=null ) sendMessage( ping + "\r\n");
					}catch(Exception e){
						e.printStackTrace();
					}

				}
			}catch ( NullPointerException e){
				System.out.println( e );
			}
			catch(Exception e){
				System.out.println( e ); 
			}

		}


		public String receive() throws Exception{

			String recv = null;

			try{
				if(socket==null) throw new Exception("socket null");
				// Each read waits at most 30 s, turning silence into the timeout that triggers a
				// ping.
				socket.setSoTimeout(30*1000);
				if (in!=null) recv = in.readLine();
			}catch(SocketTimeoutException ste){
				throw ste;
			}catch(IOException ioe){
				System.out.println("Io Exception for " + getName() );
			}

			return recv;
		}

	}

	class Sender extends Thread{

		private BufferedWriter out;

		public Sender(String name, String regTag){
			super(name + " Sender");

			try{
				out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
				if(regTag!=null){
					log.info("Sender : " + regTag);
					out.write( regTag + "\n" );
					out.flush();
				}

			}catch(IOException e){

				e.printStackTrace();
			}
		}

		public void run(){
			try{
				while ( isRunning() ){
					try{
						// Drains all queued lines, then sleeps 100 ms, so a line queued while
						// connected waits at most about 100 ms.
						while ( isRunning() && outQ.size()>0 ){
							String strTag = outQ.take();
							log.info("Sender : " + strTag);
							send( strTag );
						}
						try{ Thread.sleep(100);}catch(InterruptedException ie){}
					}catch(Exception e){

					}
				}
			}catch(Exception e){
				System.out.println( e ); 
			}
		}

		public void send(String str) throws Exception{

			try{
				if ( out!=null ){
					out.write( str );
					// Adds the terminator, so callers of sendMessage pass lines without one.
					out.write("\n");
					out.flush();
				}
			}catch(Exception e){

				System.out.println("Error : " + getName());
				throw e;
			}
		}
	}

	class RequestHandler extends Thread{

		private SocketRequestProcessor processor;
		public RequestHandler(String name, SocketRequestProcessor processor){
			super(name + " Response handler");
			this.processor = processor;
		}

		public void run(){
			String str = null;
			// Runs for the object's whole life, independent of reconnects; a processor exception
			// is printed and the next line is handled.
			while(true){
				try{
					str = getMessage();
					if(str!=null) processor.process(str, getSocketMessageSender());
					Thread.sleep(10);
				}catch (Exception e){
					System.out.println( "Got Exception in processing the message " + str );
					e.printStackTrace(); 
				}
			}
		}
	}

}
