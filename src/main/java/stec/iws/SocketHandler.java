package stec.iws;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

//
// This interface is used to write modules which use a specific type of
// socket.
//
public abstract class SocketHandler
{
    Hashtable		parameters;
    
    /**
     * This returns the table passed to init, or null before init runs.
     */
    public Hashtable getParamters()
    {
	return parameters;
    }

    /**
     * Subclasses that override init without calling this leave getParamters returning null.
     */
    public void init( Hashtable params )
	throws Exception
    {
	parameters = params;
    }

    public void destroy()
    {
    }

    //
    // Get a server socket.
    //
    public abstract ServerSocket getServerSocket( int port, int backlog, String host ) throws Exception;

    //
    // Get a client socket.
    //
    public abstract Socket getSocket( String host, int port ) throws Exception;

}
