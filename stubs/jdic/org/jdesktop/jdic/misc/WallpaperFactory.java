// Stand-in for the desktop's wallpaper setter (JDIC is not served by Maven Central):
// it hands out the printing stand-in Wallpaper.
package org.jdesktop.jdic.misc;

public class WallpaperFactory
{
    // Get the wallpaper setter of this desktop
    public static Wallpaper createWallpaper()
    {
        return new Wallpaper();
    }
}
