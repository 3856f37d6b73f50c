/*
 * Builds the main window around an AppsTableModel shown in a JTable, with the install folder from
 * the command line handed to the model. Checking runs model.checkForUpdate on a new thread and
 * then repaints on the event thread. A check is started when the window opens, by the Check
 * button, and after the test-version box is toggled. Download passes the table to
 * model.getUpdates, and Clear resets the tick boxes.
 */
package norvitro;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

// Main window: the table of components with the buttons that check for and download their updates
public class FrameUpdate extends JFrame {
	/**
	 * Column i gets entry i, so the model needs at least six columns or getColumn throws.
	 */
	String []columnNames={"Application","File","Current date","Online date","Size","Download"};
	AppsTableModel model=new AppsTableModel();
	JTable table=new JTable(model);
	/**
	 * Starts ticked or not to match the model's current release setting.
	 */
	JCheckBox testVersion=new JCheckBox("Test version",model.isTestVersion());

	public FrameUpdate(File location){
		super("SB Update "+AppsTableModel.VERSION);
		// Must be set before the window opens, because windowOpened starts the first check.
		model.location=location;
		for(int i=0; i<columnNames.length; i++) table.getColumnModel().getColumn(i).setHeaderValue(columnNames[i]);
		JScrollPane scroll=new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(950,600));

		JButton checkButton=new JButton("Check for updates");
		checkButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				check();
			}
		});
		JButton downloadButton=new JButton("Download");
		downloadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				model.getUpdates(table);
			}
		});
		JButton clearButton=new JButton("Clear");
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				model.clearCheckboxes();
				table.repaint();
			}
		});
		testVersion.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				model.setTestVersion(testVersion.isSelected());
				// Results for the old release are dropped first, so they do not stay on screen
				// while the new check runs.
				model.clear();
				table.repaint();
				check();
			}
		});
		JPanel buttons=new JPanel();
		buttons.add(checkButton);
		buttons.add(downloadButton);
		buttons.add(clearButton);
		buttons.add(testVersion);

		getContentPane().add(scroll,BorderLayout.CENTER);
		getContentPane().add(buttons,BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e){
				check();
			}
		});
		// Closing the window ends the JVM, including any check or download thread still running.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
	}

	void check(){ // Off the event thread, so that rows repaint as they are checked
		new Thread() {
			public void run(){
				model.checkForUpdate(table);
				// Queued on the event thread, so the final repaint happens only after
				// checkForUpdate has returned.
				SwingUtilities.invokeLater(new Runnable() {
					public void run(){
						table.repaint();
					}
				});
			}
		}.start();
	}

	public static void main(final String []args){
		SwingUtilities.invokeLater(new Runnable() {
			public void run(){
				// The first argument is the install folder, and without one it is the working
				// directory; the frame is built on the event thread.
				new FrameUpdate(new File(args.length>0 ? args[0] : ".")).setVisible(true);
			}
		});
	}
}
