package cymelia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

public class MyPHPParser {
    
    private String query = "";
    private String action = "";
    private URLEncoder encoder;
    private URL server = null;
    private HttpURLConnection connection = null;
    private int wallHeight = 0;
    private int wallWidth = 0;
    private Properties results = new Properties();
    
    // Create a new PHP request
    public MyPHPParser()
    {
        // These defaults let getResult return a value for these keys before any run.
        results.setProperty("user_id", "0");
        results.setProperty("count", "0");
        results.setProperty("wallpaper", "");
        results.setProperty("version", "0");
        
        // Set the server and echo error if couldn't open
        try {
            // The system property wallpaper.server may point it elsewhere.
            // If this fails, server stays null and every run ends in the catch and returns false.
            server = new URL(System.getProperty("wallpaper.server", "https://www.wallpaper-server.example/utils/request.php"));
        } catch (Exception e) {
            System.err.println("Error: Could not create server URL");
        }
    }
    
    // Set the wallpaper height and width
    public void setWallpaperSize(int width, int height)
    {
        wallWidth = width;
        wallHeight = height;
    }
    
    // Set the string that contains the query
    public void setQuery(String set)
    {
        query = set;
    }
    
    // Set the action that we will perform
    public void setAction(String set)
    {
        // Any other value empties the action, so run returns false without contacting the server.
        if(!"getVersion".equals(set) && !"getCount".equals(set) && !"getWallpaper".equals(set) && !"login".equals(set) && !"updateUsage".equals(set))
        {
            // If unknown, echo error and clear the action
            System.err.println("Error: Action not set properly ("+set+")");
            action = "";
        }
        else
        {
            // If known, keep it
            action = set;
        }
    }
    
    // Get a result
    public String getResult(String key)
    {
        return results.getProperty(key);
    }
    
    // Run the request
    public Boolean run()
    {
        // If values are empty, return false
        if("".equals(query) || "".equals(action))
        {
            return false;
        }
        else
        {
            // Try to send request to the server and echo error and return false if cannot
            try
            {   
                // First, encode the query
                String pack = encoder.encode(query,"UTF-8");
                
                // Open connection to server
                connection = (HttpURLConnection)server.openConnection();
                connection.setRequestMethod("POST");
                // Output must be enabled before getOutputStream is called, or writing the body
                // fails.
                connection.setDoOutput(true);
 
                // Write in the variables we would like to send
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write("action="+action);
                out.write("&width="+ String.valueOf(wallWidth));
                out.write("&height="+ String.valueOf(wallHeight));
                out.write("&pack="+ pack);

                // Close the stream to the server
                out.close();

                // Capture the return string
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String returnString = "";
                String[] resultsA = null;
                while((returnString = in.readLine()) != null)
                {
                    // Put variables into properties
                    resultsA = returnString.split(":x:");
                    // Each response line must read key:x:value. A later line with the same key
                    // overwrites the earlier one, and keys the server omits keep their previous or
                    // default value. A line without ":x:" has no second element, so the index
                    // throws and run returns false.
                    results.setProperty(resultsA[0],resultsA[1]);
                }
                
                // Close IO and disconnect
                in.close();
                connection.disconnect();
            }
            catch(Exception e)
            {
                System.err.println("Error: Could not set up connection");
                // Release the connection the failure left open
                if(connection != null)
                {
                    connection.disconnect();
                }
                return false;
            }
            
            return true;
        }
    }
}
