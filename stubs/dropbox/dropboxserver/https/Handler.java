// Stand-in for the Dropbox API servers, written for this project (the servers cannot be reached here).
package dropboxserver.https;

import dropboxserver.Server;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The https handler that the JVM setting -Djava.protocol.handler.pkgs=dropboxserver installs: requests for
 * the Dropbox API hosts go as plain http to the local Server, any other https address to the JDK's own
 * handler (which needs --add-exports java.base/sun.net.www.protocol.https=ALL-UNNAMED).
 */
public class Handler extends URLStreamHandler
{
    @Override
    protected URLConnection openConnection(URL url) throws IOException
    {
        return openConnection(url, Proxy.NO_PROXY);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException
    {
        if (url.getHost().equals("api.dropboxapi.com") || url.getHost().equals("content.dropboxapi.com"))
            return new URL("http", "127.0.0.1", Server.port(), url.getFile()).openConnection(Proxy.NO_PROXY);
        try
        {
            URLStreamHandler jdk = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler")
                    .getDeclaredConstructor().newInstance();
            return new URL(null, url.toExternalForm(), jdk).openConnection(proxy);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IOException(e);
        }
    }
}
