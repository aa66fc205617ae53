/*
 * Opens a TCP socket to a host and port on a background thread while the constructor polls once a
 * second, then exposes that socket's streams and close.
 */
package app.net;

import android.util.Log;

import app.protocol.StreamConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketConnection implements Runnable, StreamConnection
{
	/**
	 * Volatile because the background thread writes it and the constructor's loop reads it; stays
	 * null until connecting succeeds.
	 */
	private volatile Socket socket = null;
	private String host;
	private int port;
	private volatile boolean failed = false;
	
	public SocketConnection(String host, int port) throws Exception
	{
		this.host = host;
		this.port = port;
		new Thread(this).start();
		// Wait up to 20 seconds for the background thread to connect
		int c = 0;
		while (socket == null && c < 20)
		{
			Thread.sleep(1000);			
			c++;
			// Checked only after each sleep, so even an immediate failure takes one second to
			// throw.
			if (failed)
				throw new Exception();
		}
	}
	
	@Override
	public InputStream openInputStream() throws IOException 
	{
		// Gives null if the constructor's wait ended without a connection.
		return socket != null ? socket.getInputStream() : null;
	}

	public OutputStream getOutputStream() throws IOException {
		return socket != null ? socket.getOutputStream() : null;		
	}

	@Override
	public void close() throws IOException {
		if (socket != null)
			socket.close();
	}

	@Override
	public void run() 
	{
		System.out.println("new Socket: " + host + ":" + port);
		try
		{
			socket = new Socket(host, port);
		} 
		catch (UnknownHostException e)
		{
			Log.d("MySocket", "exception on socket creation (1)", e);
			failed = true;
		} 
		catch (IOException e)
		{
			Log.d("MySocket", "exception on socket creation (2)", e);
			failed = true;
		}
		
	}
}
