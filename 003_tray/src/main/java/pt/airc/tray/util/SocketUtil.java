/*
 * A static helper that checks whether a TCP port can be bound on all local addresses, by binding a
 * server socket and closing it at once.
 */
package pt.airc.tray.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class SocketUtil
{
    private SocketUtil()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Indica se um servidor consegue neste momento abrir o porto indicado.
     */
    public static boolean isPortAvailable(int port)
    {
        // The socket closes when the try ends and frees the port again, so the answer only holds
        // for that moment.
        try (ServerSocket ss = new ServerSocket())
        {
            ss.bind(new InetSocketAddress(port));
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
