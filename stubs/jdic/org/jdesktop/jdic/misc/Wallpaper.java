// Stand-in for the desktop's wallpaper setter (JDIC is not served by Maven Central):
// it only prints the file and style it was told to show.
package org.jdesktop.jdic.misc;

public class Wallpaper
{
    // Show the given image file on the desktop in the given style
    public void setBackground(String file, int style)
    {
        System.out.println("Wallpaper: " + file + " (style " + style + ")");
    }
}
