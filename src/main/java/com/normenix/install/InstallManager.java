/*
 * Runs a Swing installation wizard that walks the user through eight screens, numbered 0 to
 * stepCount, covering charset, database system, connection fields, driver jar, admin account, mail
 * settings, search engine and a closing summary. The helper objects charset, database, mail and
 * searchEngine hold the values being collected. Every Back or Next press first copies the visible
 * fields into them with saveStep. Next then commits that step's work with finishStep, and showStep
 * rebuilds the middle panel from the helper objects for the new step. The field arrays that
 * saveStep reads are replaced each time showStep builds a panel, so saveStep must read them before
 * the panel changes.
 */
package com.normenix.install;

import com.normenix.util.PropertyLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
* Manager class to perform webManager installation.
*/
public class InstallManager extends JFrame {
	/**
	 * Shared by every text area built by createTextArea.
	 */
	private static final Insets margin = new Insets(10, 10, 10, 10);
	private JComboBox databaseCombo;
	private JComboBox engineCombo;
	/**
	 * Holds 3 entries for Access or PointBase and 5 otherwise, in the order createDbFieldsPanel
	 * lays them out; saveStep(2) reads them by that same order.
	 */
	private JTextField[] dbFields;
	private JTextField[] mailFields;
	private JTextField[] adminFields;
	private JTextField driverPathField;

	private JLabel headerLabel;
	private JLabel[] stepLabels;

	private String nextLabel;
	private String finishLabel;
	private JButton cancelButton;
	private JButton backButton;
	private JButton nextButton;
	private String browseLabel;
	private String driverPathTitle;
	private String selectionTitle;
	private String errorTitle;
	private String stepDescription;
	private String messageTitle;
	private String userLabel;
	private String passwordLabel;
	private String emailLabel;
	private String driverLabel;
	private String databaseLabel;
	private String hostLabel;
	private String portLabel;
	private String smtpHostLabel;
	private String smtpUserLabel;
	private String smtpPasswordLabel;
	private String returnLabel;
	private String licenseText;

	private JCheckBox unicodeCheckBox;
	/**
	 * Single holder for the current step's screen; showStep empties and refills it on every
	 * navigation.
	 */
	private JPanel contentPanel = new JPanel(new BorderLayout());
	private JCheckBox createTableCheckBox;

	private InstallCharset charset;
	private InstallDB database;
	private InstallMail mail;
	private InstallSE searchEngine;

	/**
	 * Index of the screen being shown, from 0 to stepCount inclusive.
	 */
	private int step;

	private String title;
	private String[] stepTitles;
	private String databaseHint;
	private String pointbaseHint;
	private String deployedText;
	private String notDeployedText;
	private String footerText;
	private String[] stepTexts;
	/**
	 * Index of the last screen, the summary; the title, text and label arrays hold stepCount+1
	 * entries, so 8 with this value.
	 */
	private final int stepCount =7;

	Container contentPane;

	// ** Event listener classes **//
	private class InstallActionListener implements ActionListener {
		/**
		 * Routes all three buttons. Back saves the current fields without committing them. Next
		 * saves, commits with finishStep and advances only if nothing throws. If it throws, step
		 * stays the same and the exception message is shown. On the last step, Next no longer
		 * passes the step<stepCount test, so it exits the application. Whatever branch runs, the
		 * step labels, panel and buttons are refreshed afterwards.
		 */
		public void actionPerformed(ActionEvent evt) {
			Object obj = evt.getSource();

			if (obj==cancelButton) {
				exitApp();
			} else if (obj==backButton&&step>0) {
				saveStep(step);
				step--;
			} else if (obj==nextButton&&step<stepCount) {
			  try {
				  saveStep(step);
				  if (obj==nextButton) {
					finishStep(step);
					step++;
				  }
			  } catch(Exception e) {
				JOptionPane.showMessageDialog(contentPane, e.getMessage(),
				  stepDescription, JOptionPane.INFORMATION_MESSAGE);
			  }
			} else if (obj==nextButton) {
				exitApp();
			}

			highlightSteps(step);
			showStep(step);
			updateButtons(step);
		}
	}

	private class DriverBrowseListener implements ActionListener {
		JPanel panel;

		DriverBrowseListener(JPanel panel) {
			this.panel = panel;
		}

		/**
		 * The chooser opens in the folder of the current path only if that file exists, otherwise
		 * in the chooser's default folder. The chosen path goes only into the text field;
		 * database.setDriverPath sees it when saveStep(3) runs.
		 */
		public void actionPerformed(ActionEvent e) {
			String path = driverPathField.getText();
			File file = new File(path);
			JFileChooser fc =
			  (file!=null&&file.exists()) ? new JFileChooser(file.getParentFile()) : new JFileChooser();
			fc.setDialogTitle(driverPathTitle);

			int val = fc.showOpenDialog(panel);
			if (val==JFileChooser.APPROVE_OPTION) {
				path = fc.getSelectedFile().getPath();
				driverPathField.setText(path);
			}
		}
	}

	private class WindowCloseListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			exitApp();
		}
	}

	private WindowListener windowListener = new WindowCloseListener();

	/**
	 * The helper objects are created before loadProperties because the unicode check box takes its
	 * initial state from charset.isUnicode(). Any failure while loading shows the message and ends
	 * the process with status -1. The step labels can be built only after loadProperties has
	 * filled stepTitles.
	 */
	public InstallManager() {
		try {
			charset = new InstallCharset();
			database = new InstallDB();
			searchEngine = new InstallSE();
			mail = new InstallMail();
			loadProperties();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(contentPane, e.getMessage(),
			  errorTitle, JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}
		setTitle(title);

		databaseCombo = new JComboBox(database.getList());
		engineCombo = new JComboBox(searchEngine.getList());
		setIconImage(new ImageIcon(ClassLoader.getSystemResource(
		  decode(""))).getImage());

		setBackground(Color.lightGray);
		setSize(640, 540);
		setResizable(false);
		setLocation(200, 100);

		headerLabel = new JLabel();
		stepLabels = new JLabel[stepTitles.length];
		for (int i=0; i<stepLabels.length; i++) {
			stepLabels[i] =
			  new JLabel(stepTitles[i]);
		}

		buildLayout();
	}

	/**
	 * Reads two property sets. The first gives button texts, field labels and the license text,
	 * and the buttons and check boxes are created from it here, so buildLayout must come after.
	 * The second gives, for each index 0 to stepCount, a title and a text, looked up by appending
	 * the index to a key prefix, followed by the window title and the hint and status texts.
	 */
	private void loadProperties() throws Exception {
		Properties properties =
		  PropertyLoader.getProperties(decode(""),
		  decode(""));
		
		nextLabel = properties.getProperty(decode(""));
		finishLabel = properties.getProperty(decode(""));
		nextButton = new JButton(nextLabel);
		cancelButton = new JButton(
		  properties.getProperty(decode("")));
		backButton = new JButton(properties.getProperty(decode("")));
		browseLabel = properties.getProperty(decode(""));
		driverPathTitle = properties.getProperty(decode(""));
		selectionTitle = properties.getProperty(decode(""));
		errorTitle = properties.getProperty(decode(""));
		stepDescription = properties.getProperty(decode(""));
		messageTitle = properties.getProperty(decode(""));
		userLabel =properties.getProperty(decode(""));
		passwordLabel = properties.getProperty(decode(""));
		emailLabel =properties.getProperty(decode(""));
		driverLabel =properties.getProperty(decode(""));
		databaseLabel =properties.getProperty(decode(""));
		hostLabel = properties.getProperty(decode(""));
		portLabel =properties.getProperty(decode(""));
		smtpHostLabel =properties.getProperty(decode(""));
		smtpUserLabel =properties.getProperty(decode(""));
		smtpPasswordLabel =properties.getProperty(decode(""));
		returnLabel =properties.getProperty(decode(""));
		// A single space is appended after the license property value.
		licenseText = new StringBuffer().append(
		  properties.getProperty(decode(""))).append(" ").toString();

		unicodeCheckBox = new JCheckBox("", charset.isUnicode());
		createTableCheckBox = new JCheckBox(
		  properties.getProperty(decode("")));

		// One slot per screen, including the summary screen at index stepCount.
		stepTitles = new String[stepCount+1];
		stepTexts = new String[stepCount+1];
		int count = 0;
		Properties properties1 =
		  PropertyLoader.getProperties(decode(""),
		  decode(""));
		while (count<stepCount+1) {
		stepTitles[count] = properties1.getProperty(
		  new StringBuffer(decode(""))
		  .append(count).toString());
		stepTexts[count] = properties1.getProperty(
		  new StringBuffer(decode(""))
		  .append(count).toString());
		++count;
		}

		title = properties1.getProperty(decode(""));
		databaseHint = properties1.getProperty(decode(""));
		pointbaseHint =
		  properties1.getProperty(decode(""));

		deployedText = properties1.getProperty(decode(""));
		notDeployedText = properties1.getProperty(decode(""));
		footerText = properties1.getProperty(decode(""));
	}

	/**
	 * Assembles the frame once: header, step list, button bar, the shared content panel and one
	 * extra empty panel. showStep, highlightSteps and updateButtons are called here so the first
	 * screen is complete before any button is pressed. The listeners are attached last.
	 */
	private void buildLayout() {
		contentPane = getContentPane();
		JPanel headerPanel = new JPanel(new BorderLayout());
		headerLabel.setFont(new Font(null, Font.BOLD, 16));
		headerLabel.setBorder(
		  BorderFactory.createEmptyBorder(5, 0, 5, 12));
		headerPanel.add(headerLabel, decode(""));

		showStep(step);

		JPanel leftPanel = new JPanel();
		// With no layout manager, each label is placed by hand 20 pixels below the previous one;
		// label 7 sits at y = 20+20*7 = 160.
		leftPanel.setLayout(null);
		leftPanel.setPreferredSize(new Dimension (165, 0));
		for (int i=0; i<stepLabels.length; i++) {
		  leftPanel.add(stepLabels[i]);
		  stepLabels[i].setBounds(15, 20+20*i, 150, 20);
		}
		leftPanel.setBorder(BorderFactory.createEtchedBorder());
		highlightSteps(step);

		JPanel southPanel = new JPanel(new BorderLayout());
		JPanel leftButtonPanel = new JPanel();
		JPanel rightButtonPanel = new JPanel();
		leftButtonPanel.add(cancelButton);
		rightButtonPanel.add(backButton);
		rightButtonPanel.add(nextButton);
		southPanel.add(leftButtonPanel, decode(""));
		southPanel.add(rightButtonPanel, decode(""));
		southPanel.setBorder(BorderFactory.createEmptyBorder(5, 135, 5, 8));
		updateButtons(step);

		contentPane.add(southPanel, decode(""));
		contentPane.add(leftPanel, decode(""));
		contentPane.add(contentPanel, decode(""));
		contentPane.add(headerPanel, decode(""));
		JPanel panel = new JPanel();
		contentPane.add(panel, decode(""));
		
		headerPanel.setBackground(Color.lightGray);
		leftPanel.setBackground(Color.lightGray);
		panel.setBackground(Color.lightGray);

		InstallActionListener listener = new InstallActionListener();
		cancelButton.addActionListener(listener);
		backButton.addActionListener(listener);
		nextButton.addActionListener(listener);

		addWindowListener(windowListener);
	}

	/**
	 * Shared exit path for Cancel, closing the window and the final Next press; it always ends the
	 * process with status 0.
	 */
	private void exitApp() {
		dispose();
		System.exit(0);
	}

	/**
	 * Package-level accessors that return the given instance's private database helper, driver
	 * dialog title and driver path field.
	 */
	static InstallDB getDatabase(InstallManager m) {
		return m.database;
	}

	static String getDriverTitle(InstallManager m) {
		return m.driverPathTitle;
	}

	static JTextField getDriverField(InstallManager m) {
		return m.driverPathField;
	}

	/**
	 * Copies the widgets of the given step into the helper objects without committing anything.
	 * Steps with no case, such as the summary, copy nothing. Case 2 picks its branch with the same
	 * isAccess/isPointBase test that createDbFieldsPanel used, so the 3-field or 5-field order
	 * matches the array.
	 */
	private void saveStep(int step) {
		int i = 0;
		String s;

		switch (step) {
			case 0:
				charset.setUnicode(unicodeCheckBox.isSelected());
				break;
			case 1:
				// The combo index points into the same list the combo was built from, so it maps
				// back to that entry's key.
				s = database.getList()[databaseCombo.getSelectedIndex()].key;
				database.setSystem(s);
				break;
			case 2:
				if (database.isAccess()||database.isPointBase()) {
					s = dbFields[i++].getText().trim();
					database.setDatabase(s);
					s = dbFields[i++].getText().trim();
					database.setUsername(s);
					s = dbFields[i++].getText().trim();
					database.setPassword(s);
				} else {
					s = dbFields[i++].getText().trim();
					database.setHost(s);
					s = dbFields[i++].getText().trim();
					database.setPort(s);
					s = dbFields[i++].getText().trim();
					database.setDatabase(s);
					s = dbFields[i++].getText().trim();
					database.setUsername(s);
					s = dbFields[i++].getText().trim();
					database.setPassword(s);
				}
				break;
			case 3:
				s = driverPathField.getText().trim();
				database.setDriverPath(s);
				break;
			case 4:
				// Index 0 is the read-only field and is never read. The password is trimmed but
				// the e-mail is stored as typed.
				s = adminFields[1].getText().trim();
				database.setAdminPassword(s);
				s = adminFields[2].getText();
				database.setAdminEmail(s);
				break;
			case 5:
				s = mailFields[i++].getText().trim();
				mail.setHost(s);
				s = mailFields[i++].getText().trim();
				mail.setUsername(s);
				s = mailFields[i++].getText().trim();
				mail.setPassword(s);
				s = mailFields[i++].getText().trim();
				mail.setReturn(s);
				break;
			case 6:
				s = searchEngine.getList()[engineCombo.getSelectedIndex()].key;
				searchEngine.setEngine(s);
				break;
		}
	}

	/**
	 * Commits the work of a finished step; only steps 0, 3, 4 and 6 do anything. An exception here
	 * stops the wizard from advancing, and the action listener shows its message.
	 */
	private void finishStep(int step) throws Exception {
		switch (step) {
			case 0:
				charset.save();
				break;
			case 3:
				database.setDriverJar();
				break;
			case 4:
				database.save();
				// createTable runs only when the check box is left unselected.
				if (!createTableCheckBox.isSelected()) database.createTable();
				break;
			case 6:
				mail.save();
				// The mail settings and the driver copy are committed when leaving step 6, which
				// leads to the summary screen.
				database.copyDriver();
				break;
		}
	}

	/**
	 * Back is disabled on the first screen and on step 5, the screen reached right after
	 * finishStep(4) has saved the database settings. On the summary screen Next shows the finish
	 * text and Cancel is disabled.
	 */
	private void updateButtons(int step) {
		if (step==0||step==5) backButton.setEnabled(false);
		else backButton.setEnabled(true);

		if (step==stepCount) {
			nextButton.setText(finishLabel);
			cancelButton.setEnabled(false);
		} else {
			nextButton.setText(nextLabel);
			cancelButton.setEnabled(true);
		}
	}

	/**
	 * Marks the current step and all earlier ones blue and later ones white; for step 2, labels 0
	 * to 2 are blue and 3 to 7 white.
	 */
	private void highlightSteps(int step) {
		for (int i=0, n=step+1; i<n; i++) {
			stepLabels[i].setForeground(Color.blue);
		}
		for (int i=step+1; i<stepLabels.length; i++) {
			stepLabels[i].setForeground(Color.white);
		}
	}

	/**
	 * Rebuilds the middle panel from scratch, so each call makes new field components filled from
	 * the helper objects' current values. When Init.mode is not 0, none of the per-step blocks
	 * apply, and only the header and, at step 1, the summary are shown.
	 */
	private void showStep(int step) {
		int mode = Init.mode;
		headerLabel.setText(stepTitles[step]);
		String text = stepTexts[step];

		contentPanel.removeAll();

		if (mode==0)
		if (step==0) {
			JPanel textPanel = new JPanel();
			textPanel.add(createTextArea(text));
			textPanel.add(createLicensePanel());
			textPanel.setBackground(Color.white);
			contentPanel.add(textPanel, decode(""));
		} if (mode==0)
		if (step==1) {
			JPanel textPanel = new JPanel(new GridLayout(2, 1));
			textPanel.add(createTextArea(text));
			textPanel.add(createDatabasePanel());
			contentPanel.add(textPanel, decode(""));
		} if (mode==0)
		if (step==2) {

			if (database.isAccess()||database.isPointBase()) {
				// For file-based systems the step-2 text is replaced by a system-specific hint.
				text = database.isAccess() ? databaseHint : pointbaseHint;
			}

			JPanel textPanel = new JPanel(new GridLayout(2, 1));
			textPanel.add(createTextArea(text));
			textPanel.add(createDbFieldsPanel());
			contentPanel.add(textPanel, decode(""));
		} if (mode==0)
		if (step==3) {
			JPanel textPanel = new JPanel(new GridLayout(2, 1));
			textPanel.add(createTextArea(text));
			textPanel.add(createDriverPanel());
			contentPanel.add(textPanel, decode(""));
		} if (mode==0)
		if (step==4) {
			JPanel textPanel = new JPanel(new GridLayout(2, 1));
			textPanel.add(createTextArea(text));
			textPanel.add(createAdminPanel());
			contentPanel.add(textPanel, decode(""));
		} if (mode==0)
		if (step==5) {
			JPanel textPanel = new JPanel(new GridLayout(2, 1));
			textPanel.add(createTextArea(text));
			textPanel.add(createMailPanel());
			contentPanel.add(textPanel, decode(""));
		} if (mode==0)
		if (step==6) {
			JPanel textPanel =
			  new JPanel(new GridLayout(2, 1));
			textPanel.add(createTextArea(text));
			textPanel.add(createEnginePanel());
			contentPanel.add(textPanel, decode(""));
		}
		// outside mode 0 the summary panel is shown at step 1 and always reports "not deployed"
		if (step==(mode==0 ? stepCount : 1)) {
			String output = searchEngine.getText();
			JPanel outputPanel = new JPanel(new BorderLayout());
			outputPanel.add(
			  new JScrollPane(createTextArea(output)), decode(""));
			outputPanel.setBorder(
			  BorderFactory.createTitledBorder(messageTitle));
			outputPanel.setBackground(Color.white);

			JPanel textPanel = new JPanel(new GridLayout(2, 1));
			// The summary text is the step text, three line breaks, the deployed or not-deployed
			// status, three spaces and the footer. It fills the top half, and the search engine's
			// output fills the bottom half in a scrolling area.
			StringBuffer sb = new StringBuffer(text);
			sb.append('\n').append('\n').append('\n');
			if (mode!=0 || !searchEngine.isDeployed()) sb.append(notDeployedText);
			else sb.append(deployedText);
			sb.append(' ').append(' ').append(' ').append(footerText);
			textPanel.add(createTextArea(sb.toString()));
			textPanel.add(outputPanel);
			contentPanel.add(textPanel, decode(""));
		}
	}

	/**
	 * Builds a read-only, word-wrapping text area. The caret is set to 0 so that a scroll pane
	 * around the area shows the start of long text.
	 */
	private JTextArea createTextArea(String text) {
		JTextArea textArea = new JTextArea(text);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setMargin(margin);
		textArea.setEditable(false);
		textArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		textArea.setCaretPosition(0);
		textArea.setBounds(5, 5, 465, 200);
		return textArea;
	}

	/**
	 * The combo is created once in the constructor and re-added on each visit, with its selection
	 * reset from the helper object's stored index.
	 */
	private JPanel createDatabasePanel() {
		JPanel panel = new JPanel();
		panel.add(databaseCombo);
		panel.setBorder(BorderFactory.createTitledBorder(selectionTitle));
		databaseCombo.setSelectedIndex(database.selectedIndex());
		databaseCombo.setBackground(Color.white);
		panel.setBackground(Color.white);
		return panel;
	}

	private JPanel createEnginePanel() {
		JPanel panel = new JPanel();
		panel.add(engineCombo);
		panel.setBorder(BorderFactory.createTitledBorder(selectionTitle));
		engineCombo.setSelectedIndex(searchEngine.selectedIndex());
		engineCombo.setBackground(Color.white);
		panel.setBackground(Color.white);
		return panel;
	}

	/**
	 * Makes a new driverPathField on each visit, filled from the stored path; saveStep(3) reads
	 * this field.
	 */
	private JPanel createDriverPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(null);
		String s = database.getDriverPath();
		driverPathField = new JTextField(s);
		JButton browseButton = new JButton(browseLabel);
		browseButton.addActionListener(new DriverBrowseListener(panel));

		panel.add(driverPathField);
		panel.add(browseButton);
		driverPathField.setBounds(60, 60, 260, 24);
		browseButton.setBounds(325, 60, 80, 24);

		panel.setBorder(BorderFactory.createTitledBorder(driverPathTitle));
		panel.setBackground(Color.white);
		return panel;
	}

	/**
	 * Places a read-only driver line at y=10, then one row per field every 28 pixels from y=38. In
	 * the 5-field layout the password row lands at 38+28*4 = 150. For Access and PointBase only
	 * the database, user and password fields appear, and only PointBase uses databaseLabel for the
	 * first one.
	 */
	private JPanel createDbFieldsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(null);
		JLabel[] labels = null;
		String s;
		if (database.isAccess()||database.isPointBase()) {
			s = decode("");
			if (database.isPointBase()) s = databaseLabel;
			labels = new JLabel[]{
			  new JLabel(s),
			  new JLabel(userLabel),
			  new JLabel(passwordLabel),
			};

			dbFields = new JTextField[]{
			  new JTextField(), new JTextField(), new JPasswordField()};
			dbFields[0].setText(database.getDatabase());
			dbFields[1].setText(database.getUsername());
			dbFields[2].setText(database.getPassword());
			((JPasswordField)dbFields[2]).setEchoChar('*');
		} else {
			s = databaseLabel;
			labels = new JLabel[]{
			  new JLabel(hostLabel),
			  new JLabel(portLabel),
			  new JLabel(s),
			  new JLabel(userLabel),
			  new JLabel(passwordLabel),
			};

			dbFields = new JTextField[]{
			  new JTextField(), new JTextField(),
			  new JTextField(), new JTextField(), new JPasswordField()};
			dbFields[0].setText(database.getHost());
			dbFields[1].setText(database.getPort());
			dbFields[2].setText(database.getDatabase());
			dbFields[3].setText(database.getUsername());
			dbFields[4].setText(database.getPassword());
			((JPasswordField)dbFields[4]).setEchoChar('*');
		}

		JLabel driverLabel0 = new JLabel(driverLabel);
		JLabel driverValue0 = new JLabel(database.getDriver());
		panel.add(driverLabel0);
		panel.add(driverValue0);
		driverLabel0.setBounds(20, 10, 100, 24);
		driverValue0.setBounds(120, 10, 240, 24);

		for (int i=0; i<dbFields.length; i++) {
			panel.add(labels[i]);
			panel.add(dbFields[i]);
			labels[i].setBounds(20, 38+28*i, 100, 24);
			dbFields[i].setBounds(120, 38+28*i, 240, 24);
		}
		panel.setBorder(BorderFactory.createEtchedBorder());
		panel.setBackground(Color.white);
		return panel;
	}

	/**
	 * Four rows spaced 30 pixels apart from y=10. Their order (host, user, password, return) is
	 * the order saveStep(5) reads them back.
	 */
	private JPanel createMailPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(null);
		JLabel[] labels = {
		  new JLabel(smtpHostLabel),
		  new JLabel(smtpUserLabel),
		  new JLabel(smtpPasswordLabel),
		  new JLabel(returnLabel),
		};

		mailFields = new JTextField[]{
		  new JTextField(), new JTextField(), new JPasswordField(), new JTextField()};
		mailFields[0].setText(mail.getHost());
		mailFields[1].setText(mail.getUsername());
		mailFields[2].setText(mail.getPassword());
		((JPasswordField)mailFields[2]).setEchoChar('*');
		mailFields[3].setText(mail.getReturn());

		for (int i=0; i<mailFields.length; i++) {
			panel.add(labels[i]);
			panel.add(mailFields[i]);
			labels[i].setBounds(20, 10+30*i, 160, 24);
			mailFields[i].setBounds(180, 10+30*i, 240, 24);
		}

		panel.setBorder(BorderFactory.createEtchedBorder());
		panel.setBackground(Color.white);
		return panel;
	}

	/**
	 * The first field is filled once and made read-only. The check box sits above the rows, which
	 * start at y=60.
	 */
	private JPanel createAdminPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(null);
		JLabel[] labels = {
		  new JLabel(userLabel),
		  new JLabel(passwordLabel),
		  new JLabel(emailLabel),
		};

		adminFields = new JTextField[]{
		  new JTextField(), new JPasswordField(), new JTextField()};
		adminFields[0].setText(decode(""));
		adminFields[0].setEditable(false);
		adminFields[1].setText(database.getAdminPassword());
		((JPasswordField)adminFields[1]).setEchoChar('*');
		adminFields[2].setText(database.getAdminEmail());

		panel.add(createTableCheckBox);
		createTableCheckBox.setBackground(Color.white);
		createTableCheckBox.setBounds(20, 20, 180, 24);

		for (int i=0; i<adminFields.length; i++) {
			panel.add(labels[i]);
			panel.add(adminFields[i]);
			labels[i].setBounds(20, 60+30*i, 100, 24);
			adminFields[i].setBounds(120, 60+30*i, 200, 24);
		}

		panel.setBorder(BorderFactory.createEtchedBorder());
		panel.setBackground(Color.white);
		return panel;
	}

	/**
	 * The license text area here is added directly with no scroll pane. The unlabeled check box
	 * holds the unicode choice saved by saveStep(0).
	 */
	private JPanel createLicensePanel() {
		JPanel panel = new JPanel();
		panel.add(new JTextArea(licenseText));
		panel.add(unicodeCheckBox);
		panel.setBorder(BorderFactory.createEtchedBorder());
		unicodeCheckBox.setBackground(Color.white);
		panel.setBackground(Color.white);
		return panel;
	}

	/**
	 * A failure to set the system look and feel is only printed, and the frame still opens with
	 * the default look.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(
			  UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		InstallManager frame = new InstallManager();
		frame.setVisible(true);
	}

	/**
	 * XORs each character with a value that cycles every five positions: 70, 74, 97 and 99, then 6
	 * for positions where i%5 is 4. For example, index 7 uses 97 because 7%5 is 2. Since XOR
	 * undoes itself, applying the method twice returns the input, and an empty input gives an
	 * empty result.
	 */
	private static String decode(String cript) {
		char a[] = cript.toCharArray();
		int i=0, k=a.length;

		while (i<k) {
			int m = 6;
			switch (i%5) {
				case 0:
					m = 70;
					break;
				case 1:
					m = 74;
					break;
				case 2:
					m = 97;
					break;
				case 3:
					m = 99;
					break;
			}
			a[i]^=m;
			i++;
		}
		return new String(a);
	}

}
