/*
 * Shows a dialog with a "File n of N" label, a progress bar and a note line for a batch of
 * downloads. A worker calls setFile once per file, then setProgress and setNote as it goes, and
 * close at the end. Cancel only sets a flag: nothing stops by itself, and the worker must poll
 * isCanceled.
 */
package norvitro;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

// Shows which of the files to be downloaded is being fetched, how far it has got, and lets the user cancel
class DialogProgress extends JDialog {
	int nFiles;
	int fileNumber=0;
	/**
	 * Volatile because the Cancel button writes it on the event thread while another thread reads
	 * it through isCanceled.
	 */
	volatile boolean canceled=false;
	JLabel fileLabel=new JLabel(" ");
	JLabel noteLabel=new JLabel(" ");
	JProgressBar progressBar=new JProgressBar();
	JButton cancelButton=new JButton("Cancel");

	public DialogProgress(Frame parent, boolean modal, int nFiles){
		super(parent,"SB Update "+AppsTableModel.VERSION,modal);
		this.nFiles=nFiles;
		JPanel panel=new JPanel(new GridLayout(3,1,5,5));
		panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		panel.add(fileLabel);
		panel.add(progressBar);
		panel.add(noteLabel);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				canceled=true;
			}
		});
		JPanel buttons=new JPanel();
		buttons.add(cancelButton);
		getContentPane().add(panel,BorderLayout.CENTER);
		getContentPane().add(buttons,BorderLayout.SOUTH);
		setSize(450,170);
	}
	void setFile(String name, int min, int max){
		// Counts calls and is never reset, so one dialog serves one batch: the third call with
		// nFiles 5 shows "File 3 of 5: name".
		fileNumber++;
		fileLabel.setText("File "+fileNumber+" of "+nFiles+": "+name);
		// Clears the previous file's note so it does not carry over to the new file.
		noteLabel.setText(" ");
		progressBar.setMinimum(min);
		progressBar.setMaximum(max);
		progressBar.setValue(min);
	}
	void setProgress(int value){
		progressBar.setValue(value);
	}
	void setNote(String note){
		noteLabel.setText(note);
	}
	boolean isCanceled(){
		return canceled;
	}
	void close(){
		dispose();
	}
}
