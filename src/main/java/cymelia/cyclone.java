/*
 * Runs a desktop window that keeps replacing the desktop wallpaper with images picked by a remote
 * service, which it queries through a shared parser object using action and query strings. The
 * constructor builds the widgets, then startServices sets up the tray icon, folders, a one-minute
 * Swing timer and the settings in conf/properties.xml, and queues initProgram, which checks the
 * version and loads saved series names from conf/series.txt. Add and Delete change only a pending
 * list; Save copies it into the committed list, and the committed list, joined with ":x:", drives
 * both the count query and the wallpaper query. Each timer tick advances the progress bar, and
 * once the bar is full the next tick downloads an image, converts it to BMP and sets it as the
 * background. Exit writes the settings and the committed series back to disk.
 */
package cymelia;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;

import org.jdesktop.jdic.misc.Wallpaper;
import org.jdesktop.jdic.misc.WallpaperFactory;

/**
 * Swing frame whose whole workflow runs on the event thread, parser calls and image conversion
 * included: the timer is a javax.swing.Timer and initProgram is queued with invokeLater, so a slow
 * request holds up the window until it returns.
 */
public class cyclone extends JFrame {
    //flags
    private static int versionID = 200;
    //get a new instance of the php parser
        private MyPHPParser parser = new MyPHPParser();
        /**
         * Committed series names, filled at startup by initSeries and afterwards replaced only by
         * Save; wallpaperCount, cycleWallpaper and saveSeries all read this list.
         */
        private Vector series = new Vector();
        /**
         * Pending copy that Add and Delete edit and the list widget shows; the committed list
         * stays as it is until Save copies this one over it, so edits that were never saved are
         * lost on exit.
         */
        private Vector tempSeries = new Vector();
        //wallpaper cycling settings
        private int cycleFrequency = 30; //how often in minutes it changes wallpapers
        /**
         * Ticks once a minute to advance cycleProgress; it is created stopped in initTimer and
         * started from saved progress, from initSeries or by Save.
         */
        private Timer timer = null;
        /**
         * Handed out by getConnectionTimer to ConnectionTimerStarter.
         */
        private Timer connectionTimer = null;
        private int reconnectCount = 60;
        private Random r = new Random(System.nanoTime());
    //system tray menu items
    private TrayIcon trayIcon = null;
    //program wide data holders
    private int[] wallpaperSize = new int[2];
        /**
         * True until the first close to the tray, so the "still running" balloon appears once per
         * run.
         */
        private boolean firstClose = true;
        /**
         * Window size, window position, cycle frequency and saved progress, stored as string
         * properties; loaded in initConfiguration and written to conf/properties.xml only by
         * saveConfiguration on exit, so resize and move events only update it in memory.
         */
        private Properties config;

    //containers for user information
    private int user_id = 0;
    /**
     * user_name and user_id stay Guest and 0 unless a login succeeds; both go into the updateUsage
     * report sent after each wallpaper change.
     */
    private String user_name = "Guest";
    /** Creates new form cyclone */
    public cyclone() {
        // The widgets must exist before startServices, which configures and shows them.
        initComponents();
        startServices();
    }

    /** Builds the form's components and their layout. */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // The tray popup built here is attached to a tray icon only later, in initSystemTray.
        tray_menu = new java.awt.PopupMenu();
        restore_from_tray = new java.awt.MenuItem();
        close_from_tray = new java.awt.MenuItem();
        interface_panel = new javax.swing.JPanel();
        save_settings_button = new javax.swing.JButton();
        frequency_label = new javax.swing.JLabel();
        minutes_label = new javax.swing.JLabel();
        login_panel = new javax.swing.JPanel();
        user_name_label = new javax.swing.JLabel();
        user_name_field = new javax.swing.JTextField();
        user_pass_label = new javax.swing.JLabel();
        user_pass_field = new javax.swing.JPasswordField();
        loginstatus_label = new javax.swing.JLabel();
        user_login_button = new javax.swing.JButton();
        tabbed_panel = new javax.swing.JTabbedPane();
        series_panel = new javax.swing.JPanel();
        new_series_field = new javax.swing.JTextField();
        new_series_button = new javax.swing.JButton();
        series_scroll_pane = new javax.swing.JScrollPane();
        series_list_area = new javax.swing.JList();
        delete_series_button = new javax.swing.JButton();
        tags_panel = new javax.swing.JPanel();
        new_tag_button = new javax.swing.JButton();
        new_tag_field = new javax.swing.JTextField();
        tags_scroll_pane = new javax.swing.JScrollPane();
        tag_list_area = new javax.swing.JList();
        delete_tag_button = new javax.swing.JButton();
        number_of_elements_label = new javax.swing.JLabel();
        cycleProgress = new javax.swing.JProgressBar();
        theanimegallery = new javax.swing.JLabel();
        frequency = new javax.swing.JSpinner();
        connecting_panel = new javax.swing.JPanel();
        connecting_label = new javax.swing.JLabel();
        banner_label = new javax.swing.JLabel();
        logo_label = new javax.swing.JLabel();

        tray_menu.setLabel("PopupMenu");

        restore_from_tray.setFont(new java.awt.Font("Tahoma", 0, 11));
        restore_from_tray.setLabel("Restore");
        restore_from_tray.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                restore_from_trayActionPerformed(evt);
            }
        });

        tray_menu.add(restore_from_tray);
        tray_menu.addSeparator();

        close_from_tray.setFont(new java.awt.Font("Tahoma", 0, 11));
        close_from_tray.setLabel("Exit");
        close_from_tray.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                close_from_trayActionPerformed(evt);
            }
        });

        tray_menu.add(close_from_tray);

        // Starts as exit-on-close; formWindowClosing switches this to do-nothing on the first
        // close, so the window hides to the tray instead of ending the program.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Anime Cyclone");
        setMinimumSize(new java.awt.Dimension(510, 343));
        // The frame runs window listeners before it applies its default close operation, which is
        // why formWindowClosing can still change that operation.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
        // Resize and move events copy the current bounds into config so the next start can restore
        // them.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                formComponentResized(evt);
            }
            public void componentMoved(java.awt.event.ComponentEvent evt) {
                formComponentMoved(evt);
            }
        });

        save_settings_button.setFont(new java.awt.Font("Tahoma", 1, 11));
        save_settings_button.setText("Save settings");
        // Stays disabled until an edit or a frequency change leaves unsaved settings; Save
        // disables it again.
        save_settings_button.setEnabled(false);
        save_settings_button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                save_settings_buttonActionPerformed(evt);
            }
        });

        frequency_label.setText("Update frequency:");

        minutes_label.setText("minutes");

        login_panel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, " User info ", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), new java.awt.Color(0, 0, 0)));

        user_name_label.setText("Username");

        user_name_field.getAccessibleContext().setAccessibleName("user_name");

        user_pass_label.setText("Password");

        user_pass_field.getAccessibleContext().setAccessibleName("user_password");

        loginstatus_label.setFont(new java.awt.Font("Tahoma", 1, 11));
        loginstatus_label.setForeground(new java.awt.Color(153, 153, 153));
        loginstatus_label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        loginstatus_label.setText("Not logged in");
        loginstatus_label.setToolTipText("Login status");

        user_login_button.setText("Login");
        user_login_button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                user_login_buttonActionPerformed(evt);
            }
        });

        GroupLayout login_panelLayout = new GroupLayout(login_panel);
        login_panel.setLayout(login_panelLayout);
        login_panelLayout.setHorizontalGroup(
            login_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(login_panelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(login_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, login_panelLayout.createSequentialGroup()
                        .addGroup(login_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(user_pass_label)
                            .addComponent(user_name_label))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(login_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(user_pass_field, GroupLayout.Alignment.TRAILING, 0, 0, Short.MAX_VALUE)
                            .addComponent(user_name_field, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 109, Short.MAX_VALUE)))
                    .addComponent(user_login_button, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 161, Short.MAX_VALUE)
                    .addComponent(loginstatus_label, GroupLayout.DEFAULT_SIZE, 161, Short.MAX_VALUE))
                .addContainerGap())
        );
        login_panelLayout.setVerticalGroup(
            login_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(login_panelLayout.createSequentialGroup()
                .addGroup(login_panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(user_name_label)
                    .addComponent(user_name_field, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(login_panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(user_pass_label)
                    .addComponent(user_pass_field, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(user_login_button)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 17, Short.MAX_VALUE)
                .addComponent(loginstatus_label)
                .addContainerGap())
        );

        // This class does no wildcard processing: the trimmed text is stored and sent exactly as
        // typed.
        new_series_field.setToolTipText("Wilcard * can be used here.");

        new_series_button.setText("Add");
        new_series_button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                new_series_buttonActionPerformed(evt);
            }
        });

        series_scroll_pane.setViewportView(series_list_area);

        delete_series_button.setText("Delete");
        delete_series_button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                delete_series_buttonActionPerformed(evt);
            }
        });

        GroupLayout series_panelLayout = new GroupLayout(series_panel);
        series_panel.setLayout(series_panelLayout);
        series_panelLayout.setHorizontalGroup(
            series_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(series_panelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(series_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, series_panelLayout.createSequentialGroup()
                        .addComponent(series_scroll_pane, 0, 0, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(delete_series_button))
                    .addGroup(series_panelLayout.createSequentialGroup()
                        .addComponent(new_series_field, GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(new_series_button, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        series_panelLayout.setVerticalGroup(
            series_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(series_panelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(series_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(delete_series_button)
                    .addGroup(series_panelLayout.createSequentialGroup()
                        .addComponent(series_scroll_pane, GroupLayout.DEFAULT_SIZE, 92, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)))
                .addGroup(series_panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(new_series_field, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(new_series_button))
                .addContainerGap())
        );
        tabbed_panel.addTab("Series", series_panel);

        new_tag_button.setText("Add");

        new_tag_field.setToolTipText("You can add more than one tag at a time, separated by commas.");

        tags_scroll_pane.setViewportView(tag_list_area);

        delete_tag_button.setText("Delete");

        GroupLayout tags_panelLayout = new GroupLayout(tags_panel);
        tags_panel.setLayout(tags_panelLayout);
        tags_panelLayout.setHorizontalGroup(
            tags_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(tags_panelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(tags_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, tags_panelLayout.createSequentialGroup()
                        .addComponent(tags_scroll_pane, GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(delete_tag_button))
                    .addGroup(tags_panelLayout.createSequentialGroup()
                        .addComponent(new_tag_field, GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(new_tag_button, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        tags_panelLayout.setVerticalGroup(
            tags_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(tags_panelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(tags_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, tags_panelLayout.createSequentialGroup()
                        .addComponent(tags_scroll_pane, GroupLayout.DEFAULT_SIZE, 92, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(tags_panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(new_tag_field, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(new_tag_button))
                        .addContainerGap())
                    .addComponent(delete_tag_button)))
        );
        // Built with the rest of the layout, but initConfiguration removes this tab at startup, so
        // the tag controls never appear.
        tabbed_panel.addTab("Tags", tags_panel);

        number_of_elements_label.setForeground(new java.awt.Color(153, 153, 153));
        number_of_elements_label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        number_of_elements_label.setText("No wallpapers available.");

        cycleProgress.setPreferredSize(new java.awt.Dimension(146, 20));

        theanimegallery.setFont(new java.awt.Font("Verdana", 0, 10));
        theanimegallery.setForeground(new java.awt.Color(102, 102, 102));
        theanimegallery.setText("Powered by theAnimeGallery.com");
        // Clicking the credit label opens the site in the default browser through openSite.
        theanimegallery.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                theanimegalleryMouseClicked(evt);
            }
        });

        // Matches the field default of cycleFrequency; initConfiguration overwrites it when config
        // holds a stored frequency.
        frequency.setValue(30);
        // Each change runs frequencyStateChanged, which raises values below 10 and enables Save.
        frequency.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                frequencyStateChanged(evt);
            }
        });

        GroupLayout interface_panelLayout = new GroupLayout(interface_panel);
        interface_panel.setLayout(interface_panelLayout);
        interface_panelLayout.setHorizontalGroup(
            interface_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(interface_panelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(interface_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(interface_panelLayout.createSequentialGroup()
                        .addGroup(interface_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, interface_panelLayout.createSequentialGroup()
                                .addGroup(interface_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(interface_panelLayout.createSequentialGroup()
                                        .addComponent(frequency_label)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(frequency, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(minutes_label))
                                    .addComponent(tabbed_panel, GroupLayout.DEFAULT_SIZE, 181, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(interface_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(login_panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addGroup(interface_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addComponent(save_settings_button, GroupLayout.DEFAULT_SIZE, 197, Short.MAX_VALUE)
                                        .addComponent(number_of_elements_label, GroupLayout.PREFERRED_SIZE, 197, GroupLayout.PREFERRED_SIZE))))
                            .addComponent(cycleProgress, GroupLayout.DEFAULT_SIZE, 384, Short.MAX_VALUE))
                        .addContainerGap())
                    .addComponent(theanimegallery, GroupLayout.Alignment.TRAILING)))
        );
        interface_panelLayout.setVerticalGroup(
            interface_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(interface_panelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(interface_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, interface_panelLayout.createSequentialGroup()
                        .addComponent(login_panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 7, Short.MAX_VALUE)
                        .addComponent(save_settings_button)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(number_of_elements_label))
                    .addGroup(GroupLayout.Alignment.TRAILING, interface_panelLayout.createSequentialGroup()
                        .addGroup(interface_panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(frequency_label)
                            .addComponent(minutes_label)
                            .addComponent(frequency, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tabbed_panel, GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cycleProgress, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(theanimegallery))
        );

        connecting_label.setFont(new java.awt.Font("Arial", 0, 18));
        connecting_label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        connecting_label.setText("Connecting to theAnimeGallery.com ...");

        GroupLayout connecting_panelLayout = new GroupLayout(connecting_panel);
        connecting_panel.setLayout(connecting_panelLayout);
        connecting_panelLayout.setHorizontalGroup(
            connecting_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(connecting_panelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(connecting_label, GroupLayout.DEFAULT_SIZE, 384, Short.MAX_VALUE)
                .addContainerGap())
        );
        connecting_panelLayout.setVerticalGroup(
            connecting_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, connecting_panelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(connecting_label, GroupLayout.DEFAULT_SIZE, 227, Short.MAX_VALUE)
                .addContainerGap())
        );

        banner_label.setBackground(new java.awt.Color(255, 255, 255));
        banner_label.setForeground(new java.awt.Color(255, 255, 255));
        // Both images load from the classpath under /cymelia/resources.
        banner_label.setIcon(new javax.swing.ImageIcon(getClass().getResource("/cymelia/resources/cyclone.jpg")));
        banner_label.setMaximumSize(new java.awt.Dimension(0, 50));
        banner_label.setMinimumSize(new java.awt.Dimension(0, 50));

        logo_label.setBackground(new java.awt.Color(255, 255, 255));
        logo_label.setForeground(new java.awt.Color(255, 255, 255));
        logo_label.setIcon(new javax.swing.ImageIcon(getClass().getResource("/cymelia/resources/logo.jpg")));
        logo_label.setMaximumSize(new java.awt.Dimension(0, 50));
        logo_label.setMinimumSize(new java.awt.Dimension(0, 50));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // connecting_panel and interface_panel sit in parallel groups in the same area below the
        // banner; startServices hides the first and shows the second once setup is done.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(connecting_panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(interface_panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(banner_label, GroupLayout.DEFAULT_SIZE, 304, Short.MAX_VALUE)
                .addGap(0, 0, 0)
                .addComponent(logo_label, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(logo_label, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                    .addComponent(banner_label, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(interface_panel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(connecting_panel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
        );
        // pack sizes the frame from preferred sizes; initConfiguration may later replace that size
        // with stored values.
        pack();
    }

    /**
     * Raises spinner values below 10 back to 10 and enables Save when the value differs from the
     * active frequency; the active frequency itself changes only on Save.
     */
    private void frequencyStateChanged(ChangeEvent evt) {
        // toString followed by valueOf turns the spinner's Object value into an Integer; a value
        // whose text is not an integer throws NumberFormatException here.
        Integer tempValue = Integer.valueOf(frequency.getValue().toString());
        if( tempValue < 10 )
        {
            // Setting 10 fires another change event, so this listener runs again with 10 before
            // the outer call goes on with the old value.
            frequency.setValue(10);
        }
        // tempValue is unboxed, so this compares numbers: 45 against an active 30 enables Save,
        // while going back to 30 leaves the button as it was.
        if( tempValue != cycleFrequency )
        {
            save_settings_button.setEnabled(true); //allow user to save the new frequency
        }
    }

    private void theanimegalleryMouseClicked(MouseEvent evt) {
        openSite("http://www.theanimegallery.com/");
    }

    /**
     * Saved as strings because Properties holds text; startup reads them back with
     * Integer.valueOf.
     */
    private void formComponentResized(ComponentEvent evt) {
        config.setProperty("window.size.width",String.valueOf(this.getSize().width));
        config.setProperty("window.size.height",String.valueOf(this.getSize().height));
    }

    /**
     * The location's double coordinates are cast to whole pixels before they are saved.
     */
    private void formComponentMoved(ComponentEvent evt) {
        config.setProperty("window.position.x",String.valueOf((int)this.getLocation().getX()));
        config.setProperty("window.position.y",String.valueOf((int)this.getLocation().getY()));
    }

    /**
     * Overload used by the tray icon's double click: it shows a hidden window or brings a visible
     * one to the front.
     */
    private void restore_from_trayActionPerformed(java.awt.event.MouseEvent e) {
        if( ! this.isVisible() )
        {
            this.setVisible(true);
        }
        else
        {
            this.toFront();
        }
    }
    /**
     * Same behavior for the Restore item of the tray menu.
     */
    private void restore_from_trayActionPerformed(java.awt.event.ActionEvent e) {
        if( ! this.isVisible() )
        {
            this.setVisible(true);
        }
        else
        {
            this.toFront();
        }
    }

    /**
     * Hides the window to the tray instead of quitting and warns once through a balloon.
     */
    private void formWindowClosing(WindowEvent evt)
    {
        //without a tray icon a hidden window could not come back, so close completely as Exit does
        if( trayIcon == null )
        {
            // close_from_trayActionPerformed ends with System.exit, so nothing below runs when
            // there is no tray icon.
            close_from_trayActionPerformed(null);
        }
        this.setVisible(false);
        // Without this the frame would still apply its exit-on-close default after this listener
        // returns and end the program.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        if( firstClose )
        {
            trayIcon.displayMessage(
                    "Anime Cyclone Notice",
                    "Anime Cyclone is still running on the background. To completely close, right click this icon and select EXIT.",
                    TrayIcon.MessageType.INFO);
            firstClose = false;
            return;
        }
    }

    /**
     * Saves settings, then series, then ends the JVM; evt is ignored, so callers may pass null.
     */
    private void close_from_trayActionPerformed(ActionEvent evt)
    {
        saveConfiguration();
        // Writes the committed list, not tempSeries, so Add and Delete edits that were never saved
        // are dropped.
        saveSeries();
        System.exit(0); //exit program
    }

    /**
     * Removes the selected name from the pending list only; the wallpaper rotation keeps using the
     * committed list until Save.
     */
    private void delete_series_buttonActionPerformed(ActionEvent evt)
    {
        if( series_list_area.isSelectionEmpty() )
        {
            return;
        }
        // getSelectedValue returns only the first selected item, so a multiple selection deletes a
        // single name.
        String toDelete = series_list_area.getSelectedValue().toString();
        tempSeries.remove(toDelete);
        series_list_area.setListData(tempSeries); //refresh the displayed list
        save_settings_button.setEnabled(true); //allow user to save changes
    }

    /**
     * Commits the pending list and the frequency, then either starts cycling or refreshes the
     * count.
     */
    private void save_settings_buttonActionPerformed(ActionEvent evt)
    {
        // Clearing and then calling addAll makes series a separate copy, so later pending edits
        // stay out of it until the next Save.
        series.removeAllElements(); //clear current list
        series.addAll(tempSeries); //save changes to current list
        
        // If the spinner value cannot be parsed, the 30-minute default is used instead, and that
        // default is not written to config.
        try{
           int tempCycle = Integer.valueOf(frequency.getValue().toString());
           //make sure minimum of 10 mins is set for cycle frequency
           if( tempCycle < 10 )
           {
               frequency.setValue(10);
               cycleFrequency = 10;
           }
           else
           {
               cycleFrequency = tempCycle;
           }
           //save the frequency to config
           config.setProperty("cycle.frequency",String.valueOf(cycleFrequency));
       }
       catch(Exception e)
       {
           System.err.println("Invalid frequency value");
           //set to default if invalid
           frequency.setValue(30);
           cycleFrequency = 30;
       }
        // Lowering the maximum pulls a larger current value down to it; for example, progress 25
        // with a new maximum of 10 becomes 10, so the next tick changes the wallpaper.
        cycleProgress.setMaximum(cycleFrequency); //reset cycle progress
        save_settings_button.setEnabled(false); //disable button
        //start counter if not already enabled
       if( ! timer.isRunning() )
       {
           //only enable if a wallpaper was downloaded
           if( cycleWallpaper() )
           {
            // The timer starts only after a successful first change, so a failed one leaves
            // cycling off until Save is pressed again.
            timer.start();
           }
       }
       else
       {
           //if it's already cycling, refresh count
           wallpaperCount();
       }
    }

    /**
     * Asks the service how many wallpapers match the committed series, shows that number in the
     * label and returns it; it returns 0 with a warning when the list is empty or nothing matches.
     */
    private int wallpaperCount()
    {
        if( series.isEmpty() )
        {
            // A hidden window is sitting in the tray, so the warning goes to a tray balloon, while
            // a visible window gets a modal dialog.
            if( ! this.isVisible() )
            {
                trayIcon.displayMessage(
                        "Anime Cyclone Warning",
                        "Your series list is empty, please update your settings.",
                        TrayIcon.MessageType.WARNING);
            }
            else
            {
                JOptionPane.showMessageDialog(this,  "Your series list is empty, please update your settings.","Warning", JOptionPane.WARNING_MESSAGE);
            }
            return 0;
        }

        // Joins the names with the :x: separator and adds none after the last, so [A, B] becomes
        // A:x:B and a single name is sent alone.
        String request = "";
        Enumeration e = series.elements(); //enumeration through selected series
        while( e.hasMoreElements() )
        {
            request += e.nextElement().toString();
            if( e.hasMoreElements() )
            {
                request += ":x:";
            }
        }

        // Every request goes through the same parser, so the action and query must be set right
        // before run and the results read before the next request.
        parser.setAction("getCount");
        parser.setQuery(request);
        // run is called directly, so the request finishes on this thread before getResult is read.
        parser.run();

        // A count that is not an integer throws NumberFormatException out of this method and out
        // of its callers.
        int wallpaperCount = Integer.parseInt(parser.getResult("count"));
        //if series is not empty, but query found no matches
        if( wallpaperCount == 0 )
        {
            number_of_elements_label.setText("No wallpapers available.");

            if( ! this.isVisible() )
            {
                trayIcon.displayMessage(
                        "Anime Cyclone Warning",
                        "No wallpapers were found for your selection, please update your settings.",
                        TrayIcon.MessageType.WARNING);
            }
            else
            {
                JOptionPane.showMessageDialog(this, "No wallpapers were found for your selection, please update your settings.",
                        "Warning", JOptionPane.WARNING_MESSAGE);
            }
            return wallpaperCount;
        }
        
        //passing means there is something in the list, so display it
        number_of_elements_label.setText(parser.getResult("count") + " wallpapers available.");
        return wallpaperCount;
    }

    /**
     * Performs one wallpaper change: it checks the list and the count, asks for a wallpaper,
     * downloads it, converts it to BMP, sets it as the background and reports usage; it returns
     * true once all of these steps have run.
     */
    private Boolean cycleWallpaper()
    {
        //if no series, don't cycle
        if( series.isEmpty() )
        {
            //if for some reason it's still running, stop it
            if( timer.isRunning() )
            {
                // Once stopped here, cycling resumes only through Save or a new start.
                timer.stop();
            }
            if( ! this.isVisible() )
            {
                trayIcon.displayMessage(
                    "Anime Cyclone Warning",
                    "Your series list is empty, please update your settings.",
                    TrayIcon.MessageType.WARNING);
            }
            else
            {
                JOptionPane.showMessageDialog(this, "Your series list is empty, please update your settings.","Warning", JOptionPane.WARNING_MESSAGE);
            }
            return false;
        }

        // wallpaperCount repeats the empty-list check, but the list is known to be non-empty here,
        // so only a zero match count returns 0.
        int wallpaperCount = wallpaperCount(); //check for wallpapers
        if( wallpaperCount == 0 )
        {
            //if for some reason it's still running, stop it
            if( timer.isRunning() )
            {
                // Zero matches stops the timer, while the image errors below leave it running, so
                // the next full bar tries again.
                timer.stop();
            }
            return false;
        }

        // The same :x: join as in wallpaperCount, sent here with the getWallpaper action.
        String request = "";
        Enumeration e = series.elements(); //enumeration through selected series
        while( e.hasMoreElements() )
        {
            request += e.nextElement().toString();
            if( e.hasMoreElements() )
            {
                request += ":x:";
            }
        }
        
        parser.setAction("getWallpaper");
        parser.setQuery(request);
        parser.run();
        // The wallpaper result is the download source; the file is saved in utils/ under the base
        // name tempImage.
        FileDataDownload.fileDownload(parser.getResult("wallpaper"),"tempImage","utils/"); //download the image
        // The local name reuses the extension after the last dot of the wallpaper result, so a
        // result ending in .jpg gives utils/tempImage.jpg; a result with no dot makes
        // substring(-1) throw StringIndexOutOfBoundsException.
        File input = new File("utils/tempImage"+parser.getResult("wallpaper").substring(parser.getResult("wallpaper").lastIndexOf('.'))); //load image to convert to bmp
        BufferedImage in = null;
        // ImageIO.read returns null rather than throwing when it does not recognize the format;
        // ImageIO.write then rejects that null, and the failure is reported as a conversion
        // problem.
        try
        {
            in = ImageIO.read(input);
        }
        catch ( Exception e1)
        {
            System.err.println( "Error reading image");
            if( ! this.isVisible() )
            {
               trayIcon.displayMessage(
                    "Anime Cyclone Warning",
                    "There was a problem loading the downloaded wallpaper\nCyclone will try again in the next cycle.",
                    TrayIcon.MessageType.WARNING);
            }
            else
            {
               JOptionPane.showMessageDialog(this, "There was a problem loading the downloaded wallpaper\nCyclone will try again in the next cycle.","Warning", JOptionPane.WARNING_MESSAGE);
            }
            return false;
        }
        // Each cycle overwrites the same utils/image.bmp, and that file is what the wallpaper call
        // receives.
        File output = new File("utils/image.bmp"); //output as bmp
        try{
            ImageIO.write(in, "bmp", output);
         }
         catch (Exception e1)
         {
            if( ! this.isVisible() )
            {
               trayIcon.displayMessage(
                    "Anime Cyclone Warning",
                    "There was a problem converting your wallpaper\nCyclone will try again in the next cycle.",
                    TrayIcon.MessageType.WARNING);
            }
            else
            {
               JOptionPane.showMessageDialog(this, "There was a problem converting your wallpaper\nCyclone will try again in the next cycle.","Warning", JOptionPane.WARNING_MESSAGE);
            }
             System.err.println("Error writting bmp");
             return false;
         }

        // The JDIC factory supplies a platform wallpaper setter, which receives the BMP's absolute
        // path.
        Wallpaper wallpaper = WallpaperFactory.createWallpaper();
        wallpaper.setBackground(output.getAbsolutePath(), 2);

        // Reports the change with the user id and name joined by :x:, for example 0:x:Guest when
        // nobody is logged in; the answer is not read.
        parser.setAction("updateUsage");
        parser.setQuery(String.valueOf(user_id)+":x:"+user_name);
        parser.run();

        return true; //successful downloading
    }

    /**
     * Adds the trimmed text to the pending list unless it is empty or already there; contains is
     * case-sensitive, so Bleach and bleach are both kept.
     */
    private void new_series_buttonActionPerformed(ActionEvent evt)
    {
        String new_series = new_series_field.getText().trim();
        if( ( tempSeries.contains(new_series) ) || (new_series.contentEquals("")) )
        {
            return;
        }
        tempSeries.add(new_series);
        // Natural String order puts uppercase before lowercase, so Zeta sorts ahead of alpha.
        Collections.sort(tempSeries);
        series_list_area.setListData(tempSeries); //refresh the displayed list
        new_series_field.setText(""); //clear the text box
        save_settings_button.setEnabled(true); //allow user to save changes
    }

    /**
     * Toggles between login and logout, and the enabled state of the name field is the only record
     * of which state the form is in.
     */
    private void user_login_buttonActionPerformed(ActionEvent evt)
    {
        if( user_name_field.isEnabled() )
        {
            loginstatus_label.setText("Logging in...");

            String u_name = user_name_field.getText();
            // getPassword returns a char array, and valueOf turns it into a String for hashing.
            String u_pass = String.valueOf(user_pass_field.getPassword());
            String u_md5 = null;
            try
            {
                u_md5 = MD5Hash.MD5(u_pass); //hash password before sending
            }
            catch( Exception e )
            {
                // If hashing fails, u_md5 stays null and the concatenation below sends the text
                // null in its place.
                System.err.println("Failed to hash password");
            }

            parser.setAction("login");
            // The name and the hash share the :x: separator, so the request reads name:x:hash.
            parser.setQuery(u_name+":x:"+u_md5);
            parser.run();
            // The service answers with a user id, where 0 means rejected; an answer that is not a
            // number throws NumberFormatException here.
            user_id = Integer.parseInt(parser.getResult("user_id"));
            if( user_id == 0 )
            {
                user_name = "Guest";
                loginstatus_label.setText("Incorrect information");
                user_pass_field.setText("");
                return;
            }

            // From here on, updateUsage reports carry this id and name, and disabling the fields
            // turns the button into a logout button.
            user_name = u_name;
            loginstatus_label.setText("Thanks "+u_name+".");
            user_name_field.setEnabled(false);
            user_pass_field.setEnabled(false);
            user_login_button.setText("Logout");
        }
        else
        {
            // Logout clears both fields and restores the guest id and name that were in place
            // before login.
            user_name_field.setText("");
            user_name_field.setEnabled(true);
            user_pass_field.setText("");
            user_pass_field.setEnabled(true);
            user_login_button.setText("Login");
            loginstatus_label.setText("Not logged in");
            user_id = 0;
            user_name = "Guest";
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); //use the system look and feel
        }catch ( UnsupportedLookAndFeelException e ) {

        }catch ( ClassNotFoundException e ) {

        }catch( InstantiationException e){

        }catch( IllegalAccessException e ) {

        }
        // The frame is built and shown on the event thread; its constructor queues initProgram,
        // which therefore runs after this runnable finishes and the window is visible.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new cyclone().setVisible(true);
            }
        });
    }
    /** Returns an image from the specified path.
     **/
    protected static Image createImage(String path, String description) {
        // Resolves path on the classpath relative to this class, and a leading slash starts from
        // the classpath root.
        URL imageURL = cyclone.class.getResource(path);
        if (imageURL == null) {
            System.err.println("Resource not found: " + path);
            // A missing resource gives null, so callers must check the result before using the
            // image.
            return null;
        } else {
            return (new ImageIcon(imageURL, description)).getImage();
        }
    }
    //initialize the system tray icon
    private void initSystemTray(Image appIcon)
    {
        // When the platform has no tray, trayIcon stays null and formWindowClosing exits instead
        // of hiding.
        if( ! SystemTray.isSupported() )
        {
            System.err.println("SystemTray is not supported");
            return;
        }
        trayIcon = new TrayIcon(appIcon);
        SystemTray tray = SystemTray.getSystemTray();
        trayIcon.setToolTip("Anime Wallpaper App");
        // Only mouseClicked does anything: a double click (a count of 2 or more) restores the
        // window, and the other mouse events are ignored.
        trayIcon.addMouseListener(new MouseListener() {

            public void mouseClicked(MouseEvent e)
            {
                if( e.getClickCount() >= 2 )
                {
                   restore_from_trayActionPerformed(e);
                }
            }

            public void mouseExited(MouseEvent e)
            {
            }

            public void mouseReleased(MouseEvent e)
            {
            }

            public void mousePressed(MouseEvent e)
            {
            }

            public void mouseEntered(MouseEvent e)
            {
            }
        });
        // A right-click opens tray_menu with its Restore and Exit items.
        trayIcon.setPopupMenu(tray_menu);
        try
        {
            tray.add(trayIcon);
        }
        catch (java.awt.AWTException e)
        {
            System.err.println("TrayIcon could not be added.");
        }
    }
    //initialize the timer
    private void initTimer()
    {
        // The ticks are one minute apart, so one unit of the progress bar is one minute.
        int delay = 60000; //one minute
        ActionListener listener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Progress counts from 0 up to the maximum, and the tick after it reaches the
                // maximum performs the change: with a maximum of 30 the bar fills on tick 30, the
                // wallpaper changes on tick 31, and counting restarts at 0.
                if( cycleProgress.getValue() >= cycleProgress.getMaximum() )
                {
                    cycleProgress.setValue(0);
                    // The result is ignored here; after an image error the timer keeps running and
                    // tries again next cycle, while an empty or unmatched list stops it inside
                    // cycleWallpaper.
                    cycleWallpaper();
                }
                else
                {
                    cycleProgress.setValue( cycleProgress.getValue()+1);
                }
            }
        };
        // Created stopped; it starts in initConfiguration when saved progress exists, in
        // initSeries, or on Save.
        timer = new Timer(delay, listener); //a timer that increments the progress bar once every minute
        timer.setRepeats(true);
    }
    //initialize the main configuration settings
    private void initConfiguration()
    {
        //remove the tags tab from the interface
        tabbed_panel.remove(tags_panel);
        //read size of desktop
        Toolkit t = Toolkit.getDefaultToolkit();
        // The screen size in pixels, for example 1920 by 1080, reaches the parser through
        // setWallpaperSize before any request is made.
        wallpaperSize[0] = (int)t.getScreenSize().getWidth();
        wallpaperSize[1] = (int)t.getScreenSize().getHeight();
        parser.setWallpaperSize(wallpaperSize[0],wallpaperSize[1]);
        String resolution = wallpaperSize[0]+"x"+wallpaperSize[1];
        // The label shows the resolution, such as 1920x1080, until wallpaperCount replaces it with
        // a count.
        number_of_elements_label.setText(resolution);
        
        // Created before loading so the fallback path below can still store the centered position
        // in it.
        config = new Properties();
        try
        {
            // A missing or malformed file, as on a first run, ends up in the catch.
            config.loadFromXML( new FileInputStream("conf/properties.xml") );
        }
        catch( Exception ex )
        {
            System.err.println("Warning: Could not read configuration file");
            cycleProgress.setMaximum(cycleFrequency);
            initDefaultWindow(); //setup how anime cyclone starts
            // Returning here skips every key below, so the frequency and progress keep their
            // defaults and the timer stays stopped.
            return;
        }
        // Only keys present in the file are applied; a missing size, position or frequency key
        // gets the current value written back so the next save includes it.
        Set configSet = config.stringPropertyNames();
        //load window size settings if they have any, else save them
        if( configSet.contains("window.size.width") && configSet.contains("window.size.height") )
        {
            // Stored values are parsed without a guard, so a non-numeric entry throws
            // NumberFormatException out of startup.
            int width = Integer.valueOf(config.getProperty("window.size.width"));
            int height = Integer.valueOf(config.getProperty("window.size.height"));
            // The size is applied before the position so that initDefaultWindow, when needed,
            // centers the window using this size.
            this.setSize(width, height);
        }
        else
        {
            config.setProperty("window.size.width", String.valueOf(this.getSize().width));
            config.setProperty("window.size.height", String.valueOf(this.getSize().height));
        }

        //load window position settings if they have any
        if( configSet.contains("window.position.x") && configSet.contains("window.position.y") )
        {
            int x = Integer.valueOf(config.getProperty("window.position.x"));
            int y = Integer.valueOf(config.getProperty("window.position.y"));
            this.setLocation(x, y);
        }
        else //window doesn't have a position, so position it at the center by default
        {
            initDefaultWindow();
        }

        //load cycle frequency settings if there are any
        if( configSet.contains("cycle.frequency") )
        {
            cycleFrequency = Integer.valueOf(config.getProperty("cycle.frequency"));
            //check for minimum
            if( cycleFrequency < 10 )
            {
                cycleFrequency = 10;
            }
            // Setting the spinner may fire frequencyStateChanged, but the value equals
            // cycleFrequency, so Save stays disabled.
            frequency.setValue(cycleFrequency);
            cycleProgress.setMaximum(cycleFrequency);
        }
        else
        {
            frequency.setValue(30);
            // cycleFrequency still holds its field default of 30 here.
            cycleProgress.setMaximum(cycleFrequency);
            config.setProperty("cycle.frequency",String.valueOf(cycleFrequency)); //save cycle frequency
        }

        //load cycle progress if there are any
        if( configSet.contains("cycle.progress") )
        {
            // This key exists only if the timer was running at the last exit, as saveConfiguration
            // decides.
            Integer myProgress = Integer.valueOf(config.getProperty("cycle.progress"));
            //if my progress is already greater than my max, set it to 0
            if( myProgress > cycleFrequency )
            {
                // A stored progress above the frequency, such as 25 with a frequency of 10,
                // restarts from 0.
                myProgress = 0;
            }
            cycleProgress.setValue(myProgress);
            // Starting the timer here resumes the interrupted cycle and makes initSeries skip its
            // immediate wallpaper change.
            timer.start();
        }
    }
    //initialize the default window position for first time startup
    private void initDefaultWindow()
    {
        Toolkit t = Toolkit.getDefaultToolkit();
        // Centers the window using its current size: a 1920-wide screen and a 510-wide window give
        // x = 705.
        int x = (int)((t.getScreenSize().getWidth() - this.getWidth())/2);
        int y = (int)((t.getScreenSize().getHeight() - this.getHeight())/2);
        this.setLocation(x, y);
        //save properties
        config.setProperty("window.position.x",String.valueOf(x));
        config.setProperty("window.position.y",String.valueOf(y));
    }
    //make sure there are folders for downloads and replacement
    private void initDirectories()
    {
        // These paths are relative to the working directory; mkdir runs only when the folder is
        // missing, and a failure is only logged.
        if( ( ! new File("utils/").exists() ) && ( ! new File("utils").mkdir() ) )
        {
            System.err.println("Error: Could not create 'utils' folder.");
        }
        if( ( ! new File("conf/").exists() ) && ( ! new File("conf").mkdir() ) )
        {
            System.err.println("Error: Cound not create 'conf' folder.");
        }
    }

    /**
     * Loads one series name per line into the committed list; when the list is not empty it copies
     * it to the pending list and starts cycling.
     */
    private void initSeries()
    {
        //read series from stored file
        try( BufferedReader seriesIn = new BufferedReader( new FileReader("conf/series.txt") ) )
        {
            // ready stays true while data remains, so the loop reads each line of a regular file;
            // empty lines are skipped, but lines of spaces are kept.
            while( seriesIn.ready() )
            {
                String tempInput = seriesIn.readLine();
                if( ! tempInput.equalsIgnoreCase("") )
                {
                     series.add(tempInput); //add series to list
                }
            }
        }
        catch ( Exception e )
        {
            System.err.println("Error: Failed to read in series");
            // A missing file, as on a first run, stops here with an empty list and no cycling.
            return;
        }
        //check if the list isn't empty, if it's not, display
        if( ! series.isEmpty() )
        {
            Collections.sort(series);//sort alphabetically for ease in deleting
            // tempSeries gets its own copy, so edits made before Save leave the running list
            // untouched.
            tempSeries.addAll(series);
            // The widget shows the committed vector at first and switches to tempSeries after the
            // first edit.
            series_list_area.setListData(series); //display the series on screen
            // Skipped when initConfiguration has already started the timer from saved progress.
            if( ( ! timer.isRunning() ) )
            {
                // A change runs right away at startup, and the timer starts even if that change
                // fails.
                cycleWallpaper();
                timer.start();
            }
        }
        else
        {
            System.err.println("Warning: Series list was empty");
        }
    }

    /**
     * Rewrites conf/series.txt from the committed list, one name per line.
     */
    private void saveSeries()
    {
        String tempSeriesName = "";
        try
        {
            // FileWriter truncates the existing file, so the saved list fully replaces the old
            // one.
            PrintWriter seriesOut =new PrintWriter(new FileWriter("conf/series.txt"));
            Enumeration e = series.elements();
            while( e.hasMoreElements() )
            {
                tempSeriesName = e.nextElement().toString();
                seriesOut.println(tempSeriesName);
            }
            seriesOut.close(); //close the file
        }
        catch( Exception e )
        {
            System.err.println("Error: Failed to save series.");
        }
    }

    private void initTags()
    {
    }

    private void saveTags()
    {

    }

    /**
     * Writes config to conf/properties.xml and includes the current progress only while the timer
     * is running.
     */
    private void saveConfiguration()
    {
        //save the progress of the bar
        try
        {
            if( timer.isRunning() )
            {
                config.setProperty("cycle.progress",String.valueOf(cycleProgress.getValue()));
            }
            else
            {
                // Dropping this key means the next start will not resume the timer from
                // initConfiguration.
                config.remove("cycle.progress");
            }
            // Written as XML to match loadFromXML at startup, with the window, frequency and
            // progress keys together in one file.
            config.storeToXML( new FileOutputStream("conf/properties.xml"), "Anime Cyclone Window Properties" );
         }
         catch( Exception ex )
         {
             System.err.println("Error: Could not write to configuration file");
         }
    }

    /**
     * Opens s in the default browser when the platform supports browsing; an invalid URI or a
     * browse failure is only logged.
     */
    private void openSite(String s)
    {
    	Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.BROWSE))
        {
            System.err.println("Desktop doesn't support the browse action (fatal)");
            return;
        }
        try
        {
            URI uri = new URI(s);
            desktop.browse(uri);
        }
        catch ( Exception e )
        {
            System.err.println("Error: Error opening browser window");
        }
    }

    /**
     * Asks the service for its version number and offers the download page when that number is
     * greater than versionID, which is 200 in this build.
     */
    private void checkForUpdates()
    {
         parser.setAction("getVersion");
        parser.setQuery("1");
        parser.run();
        // A version answer that is not a number throws NumberFormatException, which stops
        // initProgram before the series load.
        if( Integer.parseInt(parser.getResult("version")) > versionID  )
        {
            // The modal dialog blocks the event thread, so loading the series waits for the user's
            // answer.
            if( JOptionPane.showConfirmDialog(this,
                    "There is an update available for download\nDo you want to go to the downloads page now?",
                    "Update Available",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION )
            {
                openSite("http://www.wallpaper-updates.example/");
            }
            System.err.println("There is a newer version of Anime Cyclone available for download.");
        }
        else
        {
            System.out.println("You are running the latest version.");
        }
    }

    /**
     * The order matters: the tray icon exists before anything warns through it, the folders exist
     * before files are read, and the timer exists before initConfiguration, which may start it.
     */
    private void startServices()
    {
        //initialize icons
        Image appIcon = new ImageIcon(getClass().getResource("/cymelia/resources/16px.png")).getImage();
        //set the icon early on
        setIconImage(appIcon);
        //initialize all services
        initSystemTray(appIcon);
        initDirectories();
        initTimer();
        initConfiguration();

        // Swaps the placeholder panel for the controls; the two share one layout slot.
        connecting_panel.setVisible(false);
        interface_panel.setVisible(true);
        connecting_panel.repaint();
        // Queued so that the constructor and the call in main that shows the window finish first;
        // the window appears before the version and series requests run.
        EventQueue.invokeLater(new Runnable() {

            public void run()
            {
                initProgram();
            }
        });
    }

    /**
     * Runs the startup requests in order: the version check, then the series load with the first
     * wallpaper change, then tags.
     */
    private void initProgram()
    {
        checkForUpdates();
        initSeries();
        initTags();
    }

    //accessors used by the timer starter runnables
    static Timer getTimer(cyclone owner)
    {
        // These static accessors give the starter runnables in the same package access to the
        // private timers.
        return owner.timer;
    }

    static Timer getConnectionTimer(cyclone owner)
    {
        return owner.connectionTimer;
    }

    /**
     * Widget fields, all assigned in initComponents.
     */
    private javax.swing.JProgressBar cycleProgress;
    private java.awt.MenuItem close_from_tray;
    private javax.swing.JLabel connecting_label;
    private javax.swing.JPanel connecting_panel;
    private javax.swing.JButton delete_series_button;
    private javax.swing.JSpinner frequency;
    private javax.swing.JPanel interface_panel;
    private javax.swing.JButton delete_tag_button;
    private javax.swing.JLabel frequency_label;
    private javax.swing.JLabel minutes_label;
    private javax.swing.JLabel banner_label;
    private javax.swing.JLabel logo_label;
    private javax.swing.JPanel series_panel;
    private javax.swing.JPanel tags_panel;
    private javax.swing.JScrollPane series_scroll_pane;
    private javax.swing.JScrollPane tags_scroll_pane;
    private javax.swing.JPanel login_panel;
    private javax.swing.JLabel loginstatus_label;
    private javax.swing.JButton new_series_button;
    private javax.swing.JTextField new_series_field;
    private javax.swing.JButton new_tag_button;
    private javax.swing.JTextField new_tag_field;
    private javax.swing.JLabel number_of_elements_label;
    private java.awt.MenuItem restore_from_tray;
    private javax.swing.JButton save_settings_button;
    private javax.swing.JList series_list_area;
    private javax.swing.JTabbedPane tabbed_panel;
    private javax.swing.JList tag_list_area;
    private javax.swing.JLabel theanimegallery;
    private java.awt.PopupMenu tray_menu;
    private javax.swing.JButton user_login_button;
    private javax.swing.JTextField user_name_field;
    private javax.swing.JLabel user_name_label;
    private javax.swing.JPasswordField user_pass_field;
    private javax.swing.JLabel user_pass_label;

}
