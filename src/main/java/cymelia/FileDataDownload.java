/*
 * Copies whatever the URL returns into a file in the folder, replacing any file already there. Any
 * failure, including an address with no dot, only prints one error line and the method returns
 * normally.
 */
package cymelia;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileDataDownload {

    // Download the address into the folder, named name plus the address's extension
    public static void fileDownload(String address, String name, String folder)
    {
        try( InputStream in = new URL(address).openStream() )
        {
            String extension = address.substring(address.lastIndexOf('.'));
            // The folder is joined with no separator, so it must end in one: folder "utils/", name
            // "img" and an address ending ".png" give "utils/img.png".
            Files.copy(in, Paths.get(folder + name + extension), StandardCopyOption.REPLACE_EXISTING);
        }
        catch( Exception e )
        {
            System.err.println("Error: Could not download " + address);
        }
    }
}
