/*
 * Listens on one TCP port and hands each accepted connection to a new ClientSocketHandler that
 * shares the single processor. The handler starts its own threads, so the server keeps no
 * reference to it. run loops forever, so it needs a thread of its own.
 */
package pyro.common.socket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import pyro.common.util.PyroLogger;

public class PyroSocketServer implements Runnable {
	
	private static PyroLogger log = PyroLogger.getLogger(PyroSocketServer.class);
	private int socket_port;
	private ServerSocket serverSocket;
	private SocketRequestProcessor processor;
	
	public PyroSocketServer( int socket_port, SocketRequestProcessor processor){
		this.socket_port = socket_port;
		this.processor = processor;
		// The port is bound here in the constructor. If binding fails, the constructor throws.
		startServer();
	}
	
	private void startServer(){
		try{
			log.info("Starting Server at port : " + socket_port );
			serverSocket = new ServerSocket(socket_port);
			log.info("Server Started at port : " + socket_port );
		}catch(Exception ex){
			ex.printStackTrace();
			log.info("EXCEPTION in startServer() : " + ex.getMessage()  );
			throw new RuntimeException("Cannot start server at port : " + socket_port, ex);
		}
	}

	@Override
	public void run(){
		while(true){
			Socket clientSocket = null;
			try{
				log.info("Server waiting for clients ..." );
				clientSocket = serverSocket.accept();
				log.info("One client is connected ..." );
				// The empty name makes the handler's threads named " Receiver", " Sender" and "
				// Request handler".
				new ClientSocketHandler("", clientSocket, processor);
			}catch(IOException ex){
				ex.printStackTrace();
				log.info("EXCEPTION in run() : " + ex.getMessage()  );
			}
		}
	}

}
