/*
 * Builds the crawler's Swing window: a URL row with Start, Stop and Reset, spinners for depth,
 * queue size and timeout, a Database menu to create or drop the schema, a scrolling log, a
 * progress bar and two status labels. Button presses are forwarded to the object in the crawler
 * field, which must be set before any of them is pressed. The public update methods let the
 * crawler report back. Start disables every input except Stop, and only a later enableItems(true)
 * turns them on again.
 */
package ISSearch;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultCaret;

/**
 * The main window: it drives the attached crawler and shows its log and progress. It creates no
 * crawler or database itself.
 */
public class MainGUI
    extends JFrame
{
    /**
     * Null until assigned from outside; the Start, Stop and Reset handlers all dereference it.
     */
    ISCrawlerInterface crawler;

    JTextField urlField = new JTextField(40);
    JButton startButton = new JButton("Start");
    JButton stopButton = new JButton("Stop");
    JButton resetButton = new JButton("Reset");
    /**
     * The spinner models bound what the crawler can be given: depth 1 to 100 (default 3), queue 1
     * to 1000000 (default 500), timeout 0 to 600000 ms (default 2000).
     */
    JSpinner depthSpinner = new JSpinner(new SpinnerNumberModel(3, 1, 100, 1));
    JSpinner queueSpinner = new JSpinner(new SpinnerNumberModel(500, 1, 1000000, 100));
    JSpinner timeoutSpinner = new JSpinner(new SpinnerNumberModel(2000, 0, 600000, 500));
    JMenu databaseMenu = new JMenu("Database");
    JMenuItem createSchemeItem = new JMenuItem("Create Scheme");
    JMenuItem dropSchemeItem = new JMenuItem("Drop Scheme");
    JTextArea log = new JTextArea(20, 70);
    JProgressBar progressBar = new JProgressBar();
    JLabel informationLabel = new JLabel(" ");
    JLabel crawlerStateLabel = new JLabel("---");

    public MainGUI()
    {
	super("ISSearch");
	setDefaultCloseOperation(EXIT_ON_CLOSE);

	databaseMenu.add(createSchemeItem);
	databaseMenu.add(dropSchemeItem);
	JMenuBar menuBar = new JMenuBar();
	menuBar.add(databaseMenu);
	setJMenuBar(menuBar);

	JPanel urlPanel = new JPanel();
	urlPanel.add(new JLabel("Start URL:"));
	urlPanel.add(urlField);
	urlPanel.add(startButton);
	urlPanel.add(stopButton);
	urlPanel.add(resetButton);

	JPanel limitsPanel = new JPanel();
	limitsPanel.add(new JLabel("Crawl depth:"));
	limitsPanel.add(depthSpinner);
	limitsPanel.add(new JLabel("Queue size:"));
	limitsPanel.add(queueSpinner);
	limitsPanel.add(new JLabel("Timeout (ms):"));
	limitsPanel.add(timeoutSpinner);

	JPanel top = new JPanel(new GridLayout(2, 1));
	top.add(urlPanel);
	top.add(limitsPanel);

	JPanel bottom = new JPanel(new GridLayout(3, 1));
	bottom.add(progressBar);
	bottom.add(informationLabel);
	bottom.add(crawlerStateLabel);

	log.setEditable(false);
	((DefaultCaret) log.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
	add(top, BorderLayout.NORTH);
	add(new JScrollPane(log), BorderLayout.CENTER);
	add(bottom, BorderLayout.SOUTH);
	// pack sizes the window from the components' preferred sizes, so it has to come after all of
	// them are added.
	pack();

	startButton.addActionListener(e -> startCrawl());
	stopButton.addActionListener(e -> {
		// Stop only asks the crawler to stop and resets the state label; it does not re-enable the
		// other inputs.
		crawler.stop();
		setCrawlerStateLabelText("---");
	    });
	resetButton.addActionListener(e -> crawler.reset());
	createSchemeItem.addActionListener(e -> scheme(true));
	dropSchemeItem.addActionListener(e -> scheme(false));
    }

    /** Hands the limits and the start URL to the crawler and starts it. */
    void startCrawl()
    {
	URL url;
	try
	    {
		// The field is trimmed so stray spaces are ignored; an empty field has no protocol and
		// throws, so nothing is handed to the crawler.
		url = new URL(urlField.getText().trim());
	    }
	catch (MalformedURLException e)
	    {
		addInformation("Not a valid start URL: " + urlField.getText());
		return;
	    }
	// The models were built from int values, so getValue returns Integers and these casts hold.
	crawler.setCrawlingDepth((Integer) depthSpinner.getValue());
	crawler.setQueueMaxSize((Integer) queueSpinner.getValue());
	crawler.setTimeout((Integer) timeoutSpinner.getValue());
	// This only queues the start URL; the crawl itself begins at start() below.
	crawler.addLink(url);

	// Inputs are disabled before start so that Start, Reset and the limits cannot be changed while
	// the crawl runs.
	enableItems(false);
	setInformationLabelText(" ");
	setCrawlerStateLabelText("crawling");
	crawler.start();
    }

    void scheme(boolean create)
    {
	// Each menu action opens its own connection and closes it again, separate from any connection
	// the crawler uses.
	ISDBCrawler dbcrawler = new ISDBCrawler();
	if (!dbcrawler.openDB())
	    {
		addInformation("openDB failed!");
		return;
	    }
	if (create)
	    {
		dbcrawler.isdb.createSchema();
	    }
	else
	    {
		dbcrawler.isdb.dropSchema();
	    }
	dbcrawler.closeDB();
    }

    public void addInformation(String text)
    {
	// Appends exactly one line; callers pass text without a trailing newline.
	log.append(text + "\n");
    }

    public void updateProgressBar(int value, int max)
    {
	// The maximum is set first so that a value above the old maximum is not clamped by the bar's
	// model.
	progressBar.setMaximum(max);
	progressBar.setValue(value);
    }

    public void setInformationLabelText(String text)
    {
	informationLabel.setText(text);
    }

    public void setCrawlerStateLabelText(String text)
    {
	crawlerStateLabel.setText(text);
    }

    /** Enables or disables every item but Stop. */
    public void enableItems(boolean enabled)
    {
	// Stop is left out so a running crawl can still be stopped, and the whole Database menu is
	// switched so neither scheme item can run during a crawl.
	for (JComponent item : new JComponent[] {urlField, startButton, resetButton, depthSpinner,
						  queueSpinner, timeoutSpinner, databaseMenu})
	    {
		item.setEnabled(enabled);
	    }
    }
}
