// Stand-in for the Dropbox API servers, written for this project (the servers cannot be reached here).
package dropboxserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local http server on 127.0.0.1 that serves the folder named by the system property dropbox.folder
 * (read on each request) as the Dropbox namespace, for the calls the app makes: list_folder and
 * get_metadata (a missing path gives the API's 409 not_found answer) and upload, which overwrites.
 * Names match without regard to case, as in Dropbox. Started on first use; its port is kept in the
 * system property dropbox.port, since a test sandbox may load its own copy of this class.
 */
public final class Server
{
    private static final Pattern PATH = Pattern.compile("\"path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private Server()
    { }

    /** The port of the running server; starts it first when there is none. */
    public static synchronized int port() throws IOException
    {
        if (System.getProperty("dropbox.port") == null)
        {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/2/files/", Server::handle);
            // Its dispatcher thread inherits the daemon state of the starting thread, so the JVM can exit.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try
            {
                starter.join();
            }
            catch (InterruptedException e)
            {
                throw new IOException(e);
            }
            System.setProperty("dropbox.port", Integer.toString(server.getAddress().getPort()));
        }
        return Integer.getInteger("dropbox.port");
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        String call = exchange.getRequestURI().getPath().substring("/2/files/".length());
        InputStream body = exchange.getRequestBody();
        File root = new File(System.getProperty("dropbox.folder"));
        root.mkdirs();
        int status = 200;
        String answer;
        try
        {
            if (call.equals("upload"))
            {
                File file = find(root, path(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")), true);
                file.getParentFile().mkdirs();
                Files.copy(body, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                answer = entry(root, file);
            }
            else
            {
                File file = find(root, path(new String(body.readAllBytes(), StandardCharsets.UTF_8)), false);
                if (call.equals("get_metadata") && file != null)
                    answer = entry(root, file);
                else if (call.equals("list_folder") && file != null && file.isDirectory())
                {
                    File[] children = file.listFiles();
                    Arrays.sort(children);
                    StringBuilder entries = new StringBuilder();
                    for (File child : children)
                        entries.append(entries.length() == 0 ? "" : ",").append(entry(root, child));
                    answer = "{\"entries\":[" + entries + "],\"cursor\":\"0\",\"has_more\":false}";
                }
                else
                {
                    String error = file == null ? "not_found" : "not_folder";
                    status = 409;
                    answer = "{\"error_summary\":\"path/" + error + "/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\""
                            + error + "\"}}}";
                }
            }
        }
        catch (IOException | RuntimeException e)
        {
            status = 500;
            answer = "{\"error_summary\":" + quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** The "path" value of a JSON argument ("" is the root). */
    private static String path(String json)
    {
        Matcher m = PATH.matcher(json);
        if (!m.find())
            throw new IllegalArgumentException("no path in " + json);
        StringBuilder path = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\' && s.charAt(++i) == 'u')
            {
                path.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            }
            else
                path.append(s.charAt(i));
        }
        return path.toString();
    }

    /** The file at a Dropbox path, names matched without regard to case; null when missing, unless made. */
    private static File find(File root, String path, boolean make)
    {
        File file = root;
        for (String name : path.split("/"))
        {
            if (name.isEmpty())
                continue;
            File next = new File(file, name);
            String[] names = file.list();
            for (int i = 0; names != null && i < names.length; i++)
                if (names[i].equalsIgnoreCase(name))
                    next = new File(file, names[i]);
            if (!next.exists() && !make)
                return null;
            file = next;
        }
        return file;
    }

    /** The metadata JSON of a folder or file; ".tag" must come first. */
    private static String entry(File root, File file)
    {
        String display = file.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
        String lower = display.toLowerCase(Locale.ROOT);
        String common = ",\"name\":" + quote(file.getName()) + ",\"id\":" + quote("id:" + lower)
                + ",\"path_lower\":" + quote(lower) + ",\"path_display\":" + quote(display);
        if (file.isDirectory())
            return "{\".tag\":\"folder\"" + common + "}";
        long modified = file.lastModified();
        String time = Instant.ofEpochSecond(modified / 1000).toString();
        return "{\".tag\":\"file\"" + common + ",\"client_modified\":\"" + time + "\",\"server_modified\":\"" + time
                + "\",\"rev\":\"" + String.format("%09x", modified) + "\",\"size\":" + file.length() + "}";
    }

    private static String quote(String s)
    {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }
}
