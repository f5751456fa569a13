package pyro.common.socket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pyro.common.util.PyroLogger;

/**
 * Serves one accepted connection with three threads. The receiver fills inQ, the request handler
 * passes each line to the processor, and the sender drains outQ.
 */
public class ClientSocketHandler implements SocketMessageSender {

	private static PyroLogger log = PyroLogger.getLogger(ClientSocketHandler.class);

	private String				name = null;
	private volatile Socket		  socket;
	private Receiver			receiver;
	private Sender				sender;
	private SocketRequestProcessor	processor;
	private volatile boolean		 running;
	protected BlockingQueue<String> inQ;
	protected BlockingQueue<String> outQ;
	private String				  ping;
	private String				  regTag;
	private RequestHandler		  handler;
	private SocketListener		  sl=null;

	public ClientSocketHandler(String name, Socket socket, SocketRequestProcessor processor) {
		this.name = name;
		this.socket = socket;
		this.processor = processor;
		inQ = new LinkedBlockingQueue<String>();
		outQ = new LinkedBlockingQueue<String>();
		handler = new RequestHandler(name, processor);
		// Started before the streams open, so it is already blocked on inQ when the first line
		// arrives.
		handler.start();
		// This runs inside the constructor, so regTag is still null here and setRegTag queues the
		// registration line. ping is read from the field on every timeout, so a later setPing works.
		startCommunication();
	}

	private void setRunning(boolean running){
		this.running = running;
	}

	protected boolean isRunning(){
		return running;
	}

	public void sendMessage(String str){
		try {
			outQ.put(str);
		} catch (InterruptedException ex){
			log.info("EXCEPTION in sendMessage() : " + ex.getMessage());
		}
	}


	private String getMessage(){
		String str = null;
		try{
			// Waits up to 1 s for a line. Returns null when none arrived or the thread is interrupted.
			str = inQ.poll(1, TimeUnit.SECONDS);
		}catch(InterruptedException ex){
			log.info("EXCEPTION in getMessage() : " + ex.getMessage());
		}
		return str;
	}


	private void startCommunication(){
		
		try{
			log.info("Opening socket streams ...");
			 
			receiver = new Receiver(name, ping);
			sender = new Sender(name, regTag);
			// Must be true before the threads start, or their loops exit at once.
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
		}catch(Exception e){
			/* General Exception. */
			disconnect(5);
		}
	}

	/**
	 * Only ex == -1 notifies the listener. running is cleared and the socket closed, so both loops
	 * end and the joins return. socket ends up null even if close fails.
	 */
	public void disconnect(int ex){
		
		try{
			try{
				if(receiver!=null){ 
					if(sl!=null && ex==-1)sl.disconnected(new SocketEvent("Sockect Desconnected", this));
					setRunning(false);
					if (socket != null) socket.close();
					// The receiver disconnects itself when the peer closes, and cannot join itself.
					if(Thread.currentThread()!=receiver) receiver.join();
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
	
	public void setPing( String str ){
		ping = str;
	}
	
	public void setRegTag( String regTag ){
		this.regTag = regTag;
		if(regTag!=null) sendMessage( regTag + "\n" );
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
							// inQ has no bound, so offer always succeeds.
							inQ.offer( strTag );
						}else{
							// readLine returned null because the peer closed the stream, so the
							// connection is closed and reported, and both loops stop.
							if(isRunning()) disconnect(-1);
							setRunning( false );
						}
						Thread.sleep(1);
					}catch(SocketTimeoutException ste){
						// After 30 s with no input, the ping line is queued if it is set, and the
						// loop keeps reading.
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
				// 30 * 1000 ms = a 30 s read timeout, set again before every read.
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
					// The registration tag is written as the first line, before the sender thread
					// starts.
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
						// Polls every 100 ms instead of blocking on take, so the loop can notice
						// running turn false.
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
					// No newline is added here, so every message must carry its own line ending,
					// as the ping does with \r\n.
					out.write( str );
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
			super(name + " Request handler");
			this.processor = processor;
		}

		public void run(){
			String str = null;
			// Ends once the connection is closed and every received line has been processed.
			while(true){
				try{
					str = getMessage();
					if(str!=null) processor.process(str, getSocketMessageSender() );
					else if(socket==null) break;
					Thread.sleep(10);
				}catch (Exception e){
					System.out.println( "Got Exception in processing the message " + str );
					e.printStackTrace(); 
				}
			}
		}
	}

}
