package cymelia;

import java.security.MessageDigest;

public class MD5Hash {

    // Hash the text and return it as 32 lower-case hex characters
    public static String MD5(String text) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] hash = md.digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for( byte b : hash )
        {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
