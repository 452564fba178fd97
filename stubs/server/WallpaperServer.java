// Stand-in for the wallpaper site's utils/request.php, which can't be reached from here.
// Start it as: java stubs/server/WallpaperServer.java PORT DATA_DIR (it listens on 127.0.0.1 only).
// DATA_DIR holds server.properties (version=N and user.NAME=ID:MD5 lines) and one folder a series
// under wallpapers/, holding that series' images, which it serves back under /wallpapers/.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class WallpaperServer
{
    private final File wallpapers;
    private final Properties settings = new Properties();
    private final Map<String, Integer> usage = new HashMap<String, Integer>();
    private final Random random = new Random();

    public static void main(String[] args) throws Exception
    {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Wallpaper site stand-in listening on 127.0.0.1:" + args[0]);
    }

    // Start a site on the port (0: any free one) serving the data folder
    public static HttpServer start(int port, File data) throws IOException
    {
        WallpaperServer site = new WallpaperServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/utils/request.php", site::request);
        server.createContext("/wallpapers/", site::image);
        server.start();
        return server;
    }

    private WallpaperServer(File data) throws IOException
    {
        wallpapers = new File(data, "wallpapers");
        try( FileInputStream in = new FileInputStream(new File(data, "server.properties")) )
        {
            settings.load(in);
        }
    }

    // Answer one request.php form with key:x:value lines
    private void request(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = new HashMap<String, String>();
        for( String field : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&") )
        {
            String[] pair = field.split("=", 2);
            form.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        String action = form.getOrDefault("action", "");
        String[] pack = form.getOrDefault("pack", "").split(":x:");
        String answer = "";
        if( action.equals("getVersion") )
        {
            answer = "version:x:" + settings.getProperty("version", "0");
        }
        else if( action.equals("getCount") )
        {
            answer = "count:x:" + matches(pack).size();
        }
        else if( action.equals("getWallpaper") )
        {
            List<File> found = matches(pack);
            if( ! found.isEmpty() )
            {
                File pick = found.get(random.nextInt(found.size()));
                String path = "/wallpapers/" + pick.getParentFile().getName() + "/" + pick.getName();
                int port = exchange.getLocalAddress().getPort();
                answer = "wallpaper:x:http://127.0.0.1:" + port + path.replace(" ", "%20");
            }
        }
        else if( action.equals("login") )
        {
            String[] user = settings.getProperty("user." + pack[0], "0:").split(":", 2);
            boolean known = pack.length > 1 && user[1].equals(pack[1]);
            answer = "user_id:x:" + (known ? user[0] : "0");
        }
        else if( action.equals("updateUsage") )
        {
            String user = pack.length > 1 ? pack[1] + " (" + pack[0] + ")" : pack[0];
            int count = usage.merge(user, 1, Integer::sum);
            System.out.println("Usage: " + user + " has set " + count + " wallpapers");
            answer = "usage:x:" + count;
        }
        send(exchange, 200, answer.getBytes("UTF-8"));
    }

    // Return the bytes of an image of a series folder
    private void image(HttpExchange exchange) throws IOException
    {
        File file = new File(wallpapers, exchange.getRequestURI().getPath().substring("/wallpapers/".length()));
        File canonical = file.getCanonicalFile();
        if( canonical.isFile() && wallpapers.getCanonicalFile().equals(canonical.getParentFile().getParentFile()) )
        {
            send(exchange, 200, Files.readAllBytes(canonical.toPath()));
        }
        else
        {
            send(exchange, 404, "Not found".getBytes("UTF-8"));
        }
    }

    // The images of every series folder whose name matches one of the series; * stands for any run
    private List<File> matches(String[] series)
    {
        List<File> found = new ArrayList<File>();
        File[] folders = wallpapers.listFiles(File::isDirectory);
        List<String> suffixes = Arrays.asList(ImageIO.getReaderFileSuffixes());
        for( File folder : folders == null ? new File[0] : folders )
        {
            for( String name : series )
            {
                String regex = ("\\Q" + name.trim() + "\\E").replace("*", "\\E.*\\Q");
                if( ! name.trim().isEmpty() && Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(folder.getName()).matches() )
                {
                    for( File image : folder.listFiles() )
                    {
                        String n = image.getName();
                        if( image.isFile() && suffixes.contains(n.substring(n.lastIndexOf('.') + 1).toLowerCase()) )
                        {
                            found.add(image);
                        }
                    }
                    break;
                }
            }
        }
        return found;
    }

    private void send(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length);
        try( OutputStream out = exchange.getResponseBody() )
        {
            out.write(body);
        }
    }
}
