/*
 * Drives the cyclone window: setUp empties conf and utils, captures standard output and starts a
 * WallpaperServer on a free port, and each test builds the window on the event thread and works
 * its private Swing fields through reflection. Results are read from labels, lists, files under
 * conf and utils, and printed lines: a 'Wallpaper: ' line from the JDIC Wallpaper class for each
 * wallpaper set, and a 'Usage: ' line from the site for each use logged. Modal dialogs are closed
 * by polling for them, and System.exit becomes an exception under a temporary security manager.
 * tearDown restores output and stops the site, timer, window and tray icons.
 */
package cymelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The jobs of the program, driven through its own window against the site stand-in in stubs/server
public class CycloneJobsTest
{
    /**
     * Gives each test a new folder for the site's data, which JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Holds everything printed during a test; wallpapersSet and the text checks read it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Kept so tearDown can put the console back.
     */
    private final PrintStream realOut = System.out;
    private HttpServer site;
    private cyclone app;

    @Before
    public void setUp() throws Exception
    {
        // The program's files sit in conf and utils under the working directory, so each test
        // starts with them emptied. A missing folder makes listFiles return null, which is treated
        // as no files.
        for( String folder : new String[] { "conf", "utils" } )
        {
            File[] files = new File(folder).listFiles();
            for( File file : files == null ? new File[0] : files )
            {
                file.delete();
            }
        }
        // With autoflush on, each println reaches out before the call returns.
        System.setOut(new PrintStream(out, true));
        // Version 200 is what the program should report as the latest;
        // newerSiteVersionAsksToOpenTheDownloadsPage restarts the site with 201.
        startSite(200);
    }

    @After
    public void tearDown() throws Exception
    {
        System.setOut(realOut);
        site.stop(0);
        // quit removes every tray icon, which keeps the next test's check for exactly one icon
        // valid.
        quit();
    }

    // Start the site stand-in on a free port: three blue wallpapers in two series, one green
    private void startSite(int version) throws Exception
    {
        File data = temp.newFolder();
        // User demo gets id 7. The value after the colon is what the site compares with the hash
        // that login sends.
        Files.writeString(new File(data, "server.properties").toPath(),
                "version=" + version + "\nuser.demo=7:5ebe2294ecd0e0f08eab7690d2a6ee69\n");
        // Folders are series names. The pattern blue* matches both Blue folders, which hold 3
        // images, and Green Field holds 1. This gives the counts of 3 and 3 + 1 = 4 checked below.
        for( String image : new String[] { "Blue Sky/a.png", "Blue Sky/b.png", "Blue Sea/c.png", "Green Field/d.png" } )
        {
            File file = new File(data, "wallpapers/" + image);
            file.getParentFile().mkdirs();
            // Black 8x8 images keep downloads small, and their width is checked again after
            // conversion.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        }
        // WallpaperServer is in the default package, which cannot be imported from cymelia, so it
        // is loaded by name. Port 0 lets the system pick a free port.
        site = (HttpServer) Class.forName("WallpaperServer").getMethod("start", int.class, File.class).invoke(null, 0, data);
        // The tests rely on the program and MyPHPParser finding the site through this system
        // property.
        System.setProperty("wallpaper.server", "http://127.0.0.1:" + site.getAddress().getPort() + "/utils/request.php");
    }

    // Start the program as main does and wait until its start-up work is done
    private void start() throws Exception
    {
        // The window is built and shown on the event thread. The second, empty invokeAndWait
        // returns only after the events queued before it have run.
        EventQueue.invokeAndWait(() -> { app = new cyclone(); app.setVisible(true); });
        EventQueue.invokeAndWait(() -> { });
    }

    /**
     * Also runs when a test never called start, so app may still be null. Stopping the timer keeps
     * any tick from firing after the test.
     */
    private void quit() throws Exception
    {
        EventQueue.invokeAndWait(() ->
        {
            if( app != null )
            {
                cyclone.getTimer(app).stop();
                app.dispose();
            }
            for( TrayIcon icon : SystemTray.getSystemTray().getTrayIcons() )
            {
                SystemTray.getSystemTray().remove(icon);
            }
        });
    }

    /**
     * Reads a private field of cyclone from the current app. The unchecked cast means a wrong T
     * only fails, with a ClassCastException, where the result is used.
     */
    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception
    {
        Field field = cyclone.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(app);
    }

    private String label() throws Exception
    {
        // Before any save this label shows the screen size; after a save it shows the wallpaper
        // count.
        return ((JLabel) field("number_of_elements_label")).getText();
    }

    private List<Object> listed() throws Exception
    {
        // Copies the list's model into a plain list so that assertEquals can compare it.
        ListModel<?> model = ((JList<?>) field("series_list_area")).getModel();
        List<Object> items = new ArrayList<Object>();
        for( int i = 0; i < model.getSize(); i++ )
        {
            items.add(model.getElementAt(i));
        }
        return items;
    }

    private int wallpapersSet()
    {
        // Counts the 'Wallpaper: ' prints. With limit -1 no trailing piece is dropped, so n prints
        // split into n + 1 pieces; two prints give 3 - 1 = 2.
        return out.toString().split("Wallpaper: ", -1).length - 1;
    }

    // Type a series and press Add
    private void add(String text) throws Exception
    {
        JTextField field = field("new_series_field");
        // Text is set on the event thread, like every other change to a component here.
        EventQueue.invokeAndWait(() -> field.setText(text));
        press("new_series_button");
    }

    private void press(String button) throws Exception
    {
        JButton pressed = field(button);
        // doClick runs the button's action listeners on the event thread, so their work is done
        // when press returns.
        EventQueue.invokeAndWait(pressed::doClick);
    }

    // Wait for the program's modal dialog, answer it and return its message
    private String answer(int option) throws Exception
    {
        // Polls 200 times, 50 ms apart, so it waits about ten seconds for a showing JDialog.
        for( int i = 0; i < 200; i++ )
        {
            for( Window window : Window.getWindows() )
            {
                if( window instanceof JDialog && window.isShowing() )
                {
                    // Relies on JOptionPane's dialog layout, where the pane is the content pane's
                    // first component.
                    JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                    // Setting the value closes the option dialog, so the program's modal call
                    // returns that option. The empty invokeAndWait lets the event thread run past
                    // that call before the test checks anything.
                    EventQueue.invokeAndWait(() -> pane.setValue(option));
                    EventQueue.invokeAndWait(() -> { });
                    return pane.getMessage().toString();
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No dialog was opened");
    }

    @Test
    public void startOpensTheWindowWithTrayIconAndFolders() throws Exception
    {
        start();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        assertTrue(app.isShowing());
        assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
        assertTrue(new File("conf").isDirectory() && new File("utils").isDirectory());
        // Before any save the count label reads WIDTHxHEIGHT of the screen.
        assertEquals(screen.width + "x" + screen.height, label());
        // The window must be centred: a 1920x1080 screen and an 800x600 window give (560, 240).
        assertEquals(new Point((screen.width - app.getWidth()) / 2, (screen.height - app.getHeight()) / 2), app.getLocation());
        // This message is expected when the site's version, 200 here, is not newer.
        assertTrue(out.toString().contains("You are running the latest version."));
    }

    @Test
    public void newerSiteVersionAsksToOpenTheDownloadsPage() throws Exception
    {
        site.stop(0);
        // The site comes back reporting version 201.
        startSite(201);
        // start cannot be used here, because a modal dialog opened while the window is built would
        // keep its invokeAndWait from returning. invokeLater is used instead, and answer closes
        // the dialog.
        EventQueue.invokeLater(() -> { app = new cyclone(); app.setVisible(true); });
        assertTrue(answer(JOptionPane.NO_OPTION).contains("update available"));
        // Answering No must not fall back to the latest-version message.
        assertFalse(out.toString().contains("latest version"));
    }

    @Test
    public void addPutsTrimmedSeriesInOrderOnce() throws Exception
    {
        start();
        add("  Green Field ");
        add("Blue*");
        add("Blue*");
        add("   ");
        // Input is trimmed, a repeated entry is added once, a blank entry is ignored, and the list
        // is kept sorted.
        assertEquals(Arrays.asList("Blue*", "Green Field"), listed());
        // Changing the list enables Save.
        assertTrue(((JButton) field("save_settings_button")).isEnabled());
    }

    @Test
    public void deleteRemovesTheSelectedSeriesOnly() throws Exception
    {
        start();
        add("Blue Sky");
        add("Green Field");
        press("delete_series_button");
        // With nothing selected, Delete removes nothing.
        assertEquals(2, listed().size());
        JList<?> list = field("series_list_area");
        EventQueue.invokeAndWait(() -> list.setSelectedIndex(0));
        press("delete_series_button");
        assertEquals(Arrays.asList("Green Field"), listed());
    }

    @Test
    public void frequencyBelowTenGoesBackToTen() throws Exception
    {
        start();
        JSpinner spinner = field("frequency");
        EventQueue.invokeAndWait(() -> spinner.setValue(5));
        // A value under 10 is put back to 10, and the change still enables Save.
        assertEquals(10, spinner.getValue());
        assertTrue(((JButton) field("save_settings_button")).isEnabled());
    }

    @Test
    public void saveStartsCyclingOnceThenOnlyRefreshesTheCount() throws Exception
    {
        start();
        add("blue*");
        JSpinner spinner = field("frequency");
        EventQueue.invokeAndWait(() -> spinner.setValue(15));
        press("save_settings_button");
        // blue* matches 3 images.
        assertEquals("3 wallpapers available.", label());
        assertTrue(cyclone.getTimer(app).isRunning());
        // The progress bar's maximum is the frequency, 15 here.
        assertEquals(15, ((JProgressBar) field("cycleProgress")).getMaximum());
        add("Green*");
        press("save_settings_button");
        // Green* adds 1, so 3 + 1 = 4. Only the first save set a wallpaper; the second only
        // refreshed the count.
        assertEquals("4 wallpapers available.", label());
        assertEquals(1, wallpapersSet());
    }

    @Test
    public void cycleDownloadsConvertsAndHandsOnTheWallpaper() throws Exception
    {
        start();
        add("Green Field");
        press("save_settings_button");
        // The download is saved as utils/tempImage.png and converted to utils/image.bmp, which
        // keeps the 8-pixel width.
        assertTrue(new File("utils/tempImage.png").isFile());
        assertEquals(8, ImageIO.read(new File("utils/image.bmp")).getWidth());
        // The bmp's absolute path is what reaches the wallpaper setter.
        assertTrue(out.toString().contains("Wallpaper: " + new File("utils/image.bmp").getAbsolutePath()));
        // Without a login, the site logs the use for Guest with id 0.
        assertTrue(out.toString().contains("Usage: Guest (0) has set 1 wallpapers"));
    }

    @Test
    public void timerTickStepsTheBarAndCyclesAtItsMaximum() throws Exception
    {
        start();
        add("blue*");
        press("save_settings_button");
        JProgressBar bar = field("cycleProgress");
        // The timer's first listener is called directly, so the test does not wait for real ticks.
        ActionListener tick = cyclone.getTimer(app).getActionListeners()[0];
        EventQueue.invokeAndWait(() -> tick.actionPerformed(null));
        // One tick moves the bar from 0 to 1.
        assertEquals(1, bar.getValue());
        EventQueue.invokeAndWait(() -> { bar.setValue(bar.getMaximum()); tick.actionPerformed(null); });
        assertEquals(0, bar.getValue());
        // A tick with the bar at its maximum resets it to 0 and sets a wallpaper: the second one,
        // after the one Save set.
        assertEquals(2, wallpapersSet());
    }

    @Test
    public void loginSendsTheHashAndLogoutResetsToGuest() throws Exception
    {
        start();
        JTextField name = field("user_name_field");
        JPasswordField password = field("user_pass_field");
        JLabel status = field("loginstatus_label");
        EventQueue.invokeAndWait(() -> { name.setText("demo"); password.setText("wrong"); });
        press("user_login_button");
        // A wrong password shows this status and clears the password field.
        assertEquals("Incorrect information", status.getText());
        assertEquals(0, password.getPassword().length);
        EventQueue.invokeAndWait(() -> password.setText("secret"));
        press("user_login_button");
        assertEquals("Thanks demo.", status.getText());
        // The right password locks both fields.
        assertFalse(name.isEnabled() || password.isEnabled());
        add("Green Field");
        press("save_settings_button");
        // Usage is now logged under demo and the id 7 from server.properties.
        assertTrue(out.toString().contains("Usage: demo (7) has set 1 wallpapers"));
        // Pressing the same button again logs out: the text goes back to Login and user_name goes
        // back to Guest.
        press("user_login_button");
        assertEquals("Login", ((JButton) field("user_login_button")).getText());
        assertEquals("Guest", field("user_name"));
        assertTrue(name.isEnabled());
    }

    @Test
    public void closeHidesAndExitWritesTheSettings() throws Exception
    {
        start();
        add("blue*");
        press("save_settings_button");
        EventQueue.invokeAndWait(() -> app.dispatchEvent(new WindowEvent(app, WindowEvent.WINDOW_CLOSING)));
        // With a tray icon present, closing only hides the window, and the timer keeps running.
        assertFalse(app.isVisible());
        assertTrue(cyclone.getTimer(app).isRunning());
        TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
        // A double-click (click count 2) on the tray icon shows the window again.
        EventQueue.invokeAndWait(() -> icon.getMouseListeners()[0].mouseClicked(new MouseEvent(app, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 2, false)));
        assertTrue(app.isVisible());
        EventQueue.invokeAndWait(() -> app.dispatchEvent(new WindowEvent(app, WindowEvent.WINDOW_CLOSING)));
        PopupMenu menu = field("tray_menu");
        // The first tray menu item also shows the window.
        EventQueue.invokeAndWait(() -> menu.getItem(0).getActionListeners()[0].actionPerformed(null));
        assertTrue(app.isVisible());
        // The third menu item exits. The settings read below were written before the refused exit.
        assertTrue(exits(() -> menu.getItem(2).getActionListeners()[0].actionPerformed(null)));
        Properties saved = new Properties();
        saved.loadFromXML(new FileInputStream("conf/properties.xml"));
        assertEquals(String.valueOf(app.getWidth()), saved.getProperty("window.size.width"));
        assertEquals(String.valueOf(app.getY()), saved.getProperty("window.position.y"));
        // 30 is the frequency in use, which this test never changed.
        assertEquals("30", saved.getProperty("cycle.frequency"));
        // No tick ran, so the saved progress is 0.
        assertEquals("0", saved.getProperty("cycle.progress"));
        // Series are saved one per line.
        assertEquals(Arrays.asList("blue*"), Files.readAllLines(new File("conf/series.txt").toPath()));
        // Without a tray icon there is no way back to a hidden window, so closing exits
        Field tray = cyclone.class.getDeclaredField("trayIcon");
        tray.setAccessible(true);
        tray.set(app, null);
        assertTrue(exits(() -> app.dispatchEvent(new WindowEvent(app, WindowEvent.WINDOW_CLOSING))));
    }

    // Run an action on the event thread and tell whether it asked to exit, which is refused
    private boolean exits(Runnable action) throws Exception
    {
        // Every permission is allowed except exit. The empty checkPermission is also what lets the
        // finally block remove this manager. The JVM must permit installing a security manager.
        System.setSecurityManager(new SecurityManager()
        {
            public void checkPermission(Permission permission)
            {
            }

            public void checkExit(int status)
            {
                throw new SecurityException("Exit refused by the test");
            }
        });
        try
        {
            EventQueue.invokeAndWait(action);
            return false;
        }
        catch( Exception refused )
        {
            // invokeAndWait wraps what the action threw in an InvocationTargetException, so the
            // cause is checked. Any other failure counts as no exit.
            return refused.getCause() instanceof SecurityException;
        }
        finally
        {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void restartRestoresTheSavedSettings() throws Exception
    {
        Properties saved = new Properties();
        saved.setProperty("window.size.width", "600");
        saved.setProperty("window.size.height", "400");
        saved.setProperty("window.position.x", "10");
        saved.setProperty("window.position.y", "20");
        saved.setProperty("cycle.frequency", "5");
        saved.setProperty("cycle.progress", "3");
        // The settings are written before start, so the program reads them as it starts.
        saved.storeToXML(new FileOutputStream("conf/properties.xml"), null);
        Files.write(new File("conf/series.txt").toPath(), Arrays.asList("blue*", "Green Field"));
        start();
        // Sorted by String order, so 'G' (71) comes before 'b' (98).
        assertEquals(Arrays.asList("Green Field", "blue*"), listed());
        JProgressBar bar = field("cycleProgress");
        // The saved frequency of 5 is raised to 10, which becomes the bar's maximum.
        assertEquals(10, bar.getMaximum());
        assertEquals(3, bar.getValue());
        assertEquals(new Rectangle(10, 20, 600, 400), app.getBounds());
        assertTrue(cyclone.getTimer(app).isRunning());
        // With a saved progress, cycling resumes where it stopped and no wallpaper is set at
        // start.
        assertEquals(0, wallpapersSet());
        quit();
        saved.remove("cycle.progress");
        saved.storeToXML(new FileOutputStream("conf/properties.xml"), null);
        start();
        // Without a saved progress, start shows the count for blue* and Green Field (3 + 1 = 4)
        // and sets one wallpaper right away.
        assertEquals("4 wallpapers available.", label());
        assertEquals(1, wallpapersSet());
    }

    @Test
    public void emptyListAndNoMatchWarnAndStopCycling() throws Exception
    {
        start();
        add("Blue Sky");
        JList<?> list = field("series_list_area");
        EventQueue.invokeAndWait(() -> list.setSelectedIndex(0));
        // Deleting the only series leaves the list empty.
        press("delete_series_button");
        JButton save = field("save_settings_button");
        // Save is clicked with invokeLater because its warning dialog is modal; answer closes it.
        EventQueue.invokeLater(save::doClick);
        assertTrue(answer(JOptionPane.OK_OPTION).contains("series list is empty"));
        add("Red*");
        EventQueue.invokeLater(save::doClick);
        assertTrue(answer(JOptionPane.OK_OPTION).contains("No wallpapers were found"));
        // A series that matches no folder clears the count and stops the timer.
        assertEquals("No wallpapers available.", label());
        assertFalse(cyclone.getTimer(app).isRunning());
    }

    @Test
    public void parserReturnsFalseWithoutAUsableRequestOrReply() throws Exception
    {
        MyPHPParser parser = new MyPHPParser();
        parser.setAction("updateUsage");
        // updateUsage with no query fails.
        assertFalse(parser.run());
        parser.setQuery("7:x:demo");
        parser.setAction("deleteUsage");
        // The site answers an action it does not know with an empty body, so run fails and nothing
        // is logged.
        assertFalse(parser.run());
        assertFalse(out.toString().contains("Usage:"));
        parser.setAction("getCount");
        parser.setQuery("blue*");
        assertTrue(parser.run());
        site.stop(0);
        // Once the site is stopped run fails, but the earlier count, 3, can still be read.
        assertFalse(parser.run());
        assertEquals("3", parser.getResult("count"));
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange ->
        {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("count=9".getBytes());
            exchange.close();
        });
        site.start();
        System.setProperty("wallpaper.server", "http://127.0.0.1:" + site.getAddress().getPort() + "/");
        parser = new MyPHPParser();
        parser.setAction("getCount");
        parser.setQuery("blue*");
        // A reply of count=9, without the :x: separator the site uses, makes run return false.
        assertFalse(parser.run());
    }
}
