/*
 * Backs a six-column Swing table that lists the files of a local installation and whether newer
 * copies exist on an update server. checkForUpdate walks every row, reads the local file's
 * modification time under location and the server copy's Last-Modified header and length, and
 * ticks the download column for rows whose server copy is newer. The user may then change the
 * ticks in the table. getUpdates starts a thread that downloads each ticked row to a temporary
 * file, keeps the previous copy as a .old backup, and then either renames the download into place
 * or unzips its entry. The per-row arrays are shared by the table, the checker and the download
 * thread, and location must be set before a check or download runs.
 */
package norvitro;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

 class AppsTableModel extends AbstractTableModel {
	/**
	 * Together with VERSION, the chosen release constant forms the middle of every server path
	 * built by makeURL.
	 */
	static final String TEST_RELEASE="test";
	static final String PRODUCTION_RELEASE="prod";
	static final String VERSION="v2.0";

	/**
	 * Static, so one setting is shared by every instance of this model.
	 */
	static String release = TEST_RELEASE;

	/**
	 * LOCAL and REMOTE index the inner arrays of appName, not table columns; the table's column 1
	 * happens to show appName[row][1], the local name.
	 */
	static int LOCAL=1; //Column index for appName for local site
	static int REMOTE=2;//Column index for appName for remote site
	/**
	 * Cleared only after checkForUpdate gets through every row without an exception.
	 */
	boolean initialUpdateCheck=true;
	// Each entry is {description, local file name, remote file name}
	// remote file is fetched from site/VERSION/release/remote file name

	String [][]appName={{"Control panel","jsbugs2_0.jar","jsbugs2_0.jar"}
	,{"v2 model library","lib/Model2.jar","Model2.jar"}
	,{"v1.8 model library","lib/Model1_8.jar","Model1_8.jar"}
	,{"Utility library","lib/util.jar","util.jar"}
	,{"Charts application","sbchart.exe","sbchart.zip"}
	,{"Conversion v1.8 - v2.0","SBconvert2_0.jar","SBconvert2_0.jar"}
    ,{"Demo Database","sbugs2-0_demo.mdb","sbugs2-0_demo.zip"}
    ,{"Lithology description","v2Lithology.dat","v2Lithology.zip"}
	,{"Swing layout library","lib/swing-layout-1.0.3.jar","swing-layout-1.0.3.jar"}
	,{"MS Office reader library","lib/poi-3.8-20120326.jar","poi-3.8-20120326.jar"}
	,{"MS Office reader library","lib/dom4j-1.6.1.jar","dom4j-1.6.1.jar"}
	,{"MS Office reader library","lib/poi-ooxml-3.8-20120326.jar","poi-ooxml-3.8-20120326.jar"}
	,{"MS Office reader library","lib/poi-ooxml-schemas-3.8-20120326.jar","poi-ooxml-schemas-3.8-20120326.jar"}
	,{"MS Office reader library","lib/xmlbeans-2.3.0.jar","xmlbeans-2.3.0.jar"}
	,{"serializer libary","lib/serializer.jar","serializer.jar"}
	,{"resolver library","lib/resolver.jar","resolver.jar"}
	,{"JDOM library","lib/jdom.jar","jdom.jar"}
	,{"RLM library","lib/rlm902.jar","rlm902.jar"}
	,{"Xerces library","lib/xercesImpl.jar","xercesImpl.jar"}
	,{"Graphics library","lib/fop.jar","fop.jar"}
	,{"Graphics library","lib/avalon-framework-4.2.0.jar","avalon-framework-4.2.0.jar"}
	,{"Graphics library","lib/batik-all-1.7.jar","batik-all-1.7.jar"}
	,{"Graphics library","lib/commons-io-1.3.1.jar","commons-io-1.3.1.jar"}
	,{"Graphics library","lib/commons-logging-1.0.4.jar","commons-logging-1.0.4.jar"}
	,{"Graphics library","lib/xml-apis-ext-1.3.04.jar","xml-apis-ext-1.3.04.jar"}
	,{"Graphics library","lib/xmlgraphics-commons-1.5.jar","xmlgraphics-commons-1.5.jar"}
	,{"Advanced Imaging library","lib/jai_codec-1.1.3.jar","jai_codec-1.1.3.jar"}
	,{"Advanced Imaging library","lib/jai_core-1.1.3.jar","jai_core-1.1.3.jar"}
	,{"Advanced Imaging library","lib/jai_imageio-1.1.jar","jai_imageio-1.1.jar"}
    ,{"XML Schema definition","SBugsML2-0.xsd","SBugsML2-0.xsd"}
	,{"Sentinel spro dll","sx32w.dll","sx32w.zip"}
	,{"Sentinel tester","spro.exe","spro.zip"}
	,{"RLM dll","rlm902.dll","rlm902.zip"}
	,{"RLM sbchart helper","rlmsbchart.exe","rlmsbchart.zip"}
	,{"Borland C++ dll","cw3230mt.dll","cw3230mt.zip"}
	,{"C++ tools dll","tls704d.dll","tls704d.zip"}
	,{"zApp dll","zap4d.dll","zap4d.zip"}
	,{"ZIP dll","zip4d.dll","zip4d.zip"}
	,{"zHelp application","zhelp.exe","zhelp.zip"}
	,{"Chart help file","chart.zhp","chart.zhp"}
	,{"Local help files","jsbugs_help.zip","jsbugs_help.zip"}
	,{"Launcher","StrataBugs.exe","StrataBugs.zip"}
	,{"CMD line launcher","StrataBugs_Diagnostic.exe","StrataBugs_Diagnostic.zip"}
	};
	/**
	 * Sizes every parallel per-row array below, so adding an entry to appName adds a table row
	 * with its own date, size and tick slots.
	 */
	final int nItems=appName.length;

	/**
	 * Local file times; null means the file was not found under location.
	 */
	Date []currentDate=new Date[nItems];
	Integer []releasedSize=new Integer[nItems];
	/**
	 * Server Last-Modified times; null means the server sent no such header, and such a row cannot
	 * be ticked.
	 */
	Date []releasedDate=new Date[nItems];
	Boolean []download=new Boolean[nItems];
	int rowCount=nItems;
	File location; //local installation folder
	/**
	 * Day, short month name and year, then 24-hour time, as shown in columns 2 and 3.
	 */
	SimpleDateFormat df=new SimpleDateFormat("dd-MMM-yyyy: HH:mm");
	String proxyLogin=null, proxyPass=null;

	public AppsTableModel(){
		// Filled with false so that the unboxing tests in checkForUpdate and the download thread
		// never meet a null.
		for(int i=0; i<nItems; i++) download[i]=false;
	}
	boolean isTestVersion(){
		if (release.equals(TEST_RELEASE)) return true;
		return false;
	}
	void setTestVersion(boolean test){
		if(test) release=TEST_RELEASE;
		else release=PRODUCTION_RELEASE;
	}
	/**
	 * Columns are: description, local name, local date, server date, size, download tick.
	 */
	public int getColumnCount() { return 6;}
	public int getRowCount() { return rowCount;}
 	public boolean isCellEditable(int row, int col) {
		// Only the tick column is editable, and only on rows where the server reported a date.
		if (col==5 && releasedDate[row]!=null) return true;
		else return false;
	}
	public Object getValueAt(int row, int col) {
		switch(col) {
			case 0: case 1:
			     return appName[row][col];
			case 2: // Current date
				if (currentDate[row]==null) return "Not found";
				else return df.format(currentDate[row]);
			case 3: // Online date
				if (releasedDate[row]==null) return "No update available";
				else return df.format(releasedDate[row]);
			case 4: // Size
				// A content length of -1 (unknown) or 0 shows as a blank cell rather than a
				// number.
				if(releasedSize[row]==null || releasedSize[row]<=0) return "";
                           else return releasedSize[row].toString();
			case 5: // Download checkbox
				if (download[row]==null) return false;
				else return download[row];
		}
		return "";
	}
	/**
	 * Columns 0 and 1 come from appName and ignore writes; for the others, a value of the wrong
	 * type fails with ClassCastException.
	 */
	public void setValueAt(Object obj, int row, int col) {
		switch(col) {
			case 2: // Current date
			     currentDate[row]=(Date)obj;
				break;
			case 3: // Online date
			     releasedDate[row]=(Date)obj;
				break;
			case 4: // Size
			     releasedSize[row]=(Integer)obj;
				break;
			case 5: // Download checkbox
			     download[row]=(Boolean)obj;
				break;
		}
	}
	public Class getColumnClass(int column) {
		switch(column) {
			// Reporting Boolean makes JTable draw and edit column 5 as a checkbox.
			case 5:	return Boolean.class;
			default: return String.class;
		}
	}

 	URL makeURL(int i) throws Exception {
		// For row 0 under the test release this yields the site followed by
		// "v2.0/test/jsbugs2_0.jar".
		return new URL(getSite()+VERSION+"/"+release+"/"+appName[i][REMOTE]);
	}

	String getSite(){
	 // The update.site system property, when set, replaces the built-in site; the value must end
	 // with a slash because makeURL appends directly.
	 return System.getProperty("update.site","https://updates.software-vendor.example/downloads/");
	}

	void clearCheckboxes(){
		for(int i=0; i<nItems; i++){
			download[i]=false;
		}
	}
	/**
	 * Unlike clearCheckboxes, also forgets what the server reported, so rows show "No update
	 * available" until the next check.
	 */
	void clear(){
		for(int i=0; i<nItems; i++){
		     download[i]=false;
		     releasedDate[i]=null;
		     releasedSize[i]=null;
		}
    }

	/**
	 * Any exception, such as an unreachable server, stops the loop at that row and shows the error
	 * dialog; rows already visited keep their new values.
	 */
	void checkForUpdate(JTable table) {
		try{
			for(int i=0; i<nItems; i++) {
				download[i]=false;
				URL releasedFile = makeURL(i);
				URLConnection conn = getConnection(releasedFile);
			    File currentFile = new File(location.getCanonicalPath()+File.separatorChar+appName[i][LOCAL]);
			    if(currentFile.exists()) currentDate[i]=new Date(currentFile.lastModified());
			    else currentDate[i]=null;
			    // getLastModified returns 0 when the header is absent, which is treated as no
			    // update.
			    if(conn.getLastModified()!=0){
			        releasedDate[i]=new Date(conn.getLastModified());

				    // One hour of tolerance: a server copy 30 minutes newer than the local file is
				    // not ticked, one two hours newer is; a missing local file is ticked even for
				    // the .mdb entry, because the null test comes first.
				    if(currentDate[i]==null || (releasedDate[i].getTime()>currentDate[i].getTime()+3600000L  // Check if later than 1 hour
				     && currentFile!=null
				     && !currentFile.getName().endsWith("mdb")))

					if(!(currentFile.getName().equals("jsbugs_help.zip")||currentFile.getName().equals("v2Lithology.dat"))) download[i]=true; //Help files not downloaded automatically
					// The size is stored whenever a server date exists, whether or not the row was
					// ticked, since the if above governs only the statement before this.
					releasedSize[i]=new Integer(conn.getContentLength());
			    }
			    else{
    		        releasedDate[i]=null;
				   releasedSize[i]=null;
			   }
              // Rows are repainted one behind as they fill, over the strip from column 1 to the
              // right edge of the last column.
              if(i>0) { //Repaint the previous row
			       Rectangle rect1 = table.getCellRect(i-1,1, true);
                   Rectangle rect2 = table.getCellRect(i-1,table.getColumnCount()-1, true);
				   table.repaint(rect1.x,rect1.y,rect2.x+rect2.width-rect1.x,rect1.height);
		      }
			}
			initialUpdateCheck=false;
		}
		catch (Exception ex) {
			StackTraceElement[] trace=ex.getStackTrace();
			String fullMessage="Problem getting/setting update: \n "+ex.getMessage()+"\nTrace: ";
			int numberedLines=0;
			// Stops after eight frames that carry line numbers, or just after the first
			// javax.swing frame, which is still included.
			for(int i=0; i<trace.length&&numberedLines<8; i++){
				fullMessage+="\n"+trace[i];
				if(trace[i].getLineNumber()>0) numberedLines++;
                if(trace[i].getClassName().startsWith("javax.swing.")) break;//Don't print trace lines for swing error handling
			}
			JOptionPane.showMessageDialog(null, fullMessage,"JSbugs Error",
							      JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
	}

    /**
     * Returns at once; the download runs on its own thread and reports back through the Swing
     * event thread.
     */
    void getUpdates(JTable table){
		update up=new update(table);
		up.start();
	}

    class update extends Thread {
		JTable table;

		public update(JTable table){
			this.table=table;
		}

		public void run(){
	  		getUpdates();
		}

		/**
		 * invokeAndWait blocks this thread until the event thread has run the task, so progress
		 * updates arrive in order and never pile up; their failures are only printed.
		 */
		void doUpdate(Runnable task){
			try{
				SwingUtilities.invokeAndWait(task);
			}catch(InvocationTargetException e1){
				System.err.println (e1);
			}catch(InterruptedException e2){
				System.err.println (e2);
			}
		}

		void getUpdates(){
			try{
                int nUpdates=0;
                for(int i=0; i<nItems; i++) if(download[i]) nUpdates++;
                // With nothing ticked no progress dialog is shown.
                if(nUpdates==0) return;
                final DialogProgress pm
                    =new DialogProgress(null,false,nUpdates);
                pm.setLocationRelativeTo(table);
		        pm.setVisible(true);
				boolean wasCanceled=false;
				for(int i=0; i<nItems && !wasCanceled; i++) {
					if(download[i]) {
						URL releasedFile = makeURL(i);
						URLConnection conn = getConnection(releasedFile);
						// The temporary file sits in the installation folder, so the later rename
						// moves it within one folder.
						File outFile = File.createTempFile("Sbugs-", ".tmp",location);
						FileOutputStream fos=new FileOutputStream(outFile);
						int size = conn.getContentLength();
						// URL.getFile() starts with '/', which substring(1) drops for display.
						pm.setFile(releasedFile.getFile().substring(1),0,size);

						InputStream ios = conn.getInputStream();
						byte[] buffer=new byte[4097];
						int total=0, nBytes=0;
						wasCanceled=false;
						try{
							// read returns -1 at end of stream, which ends the loop.
							while((nBytes=ios.read(buffer,0,buffer.length))>0){
								fos.write(buffer,0,nBytes);
								total+=nBytes;
								final int runTotal=total;
								doUpdate(new Runnable() {
									public void run(){
										pm.setProgress(runTotal);
									}
								});
								// Cancel is checked after each chunk, so at most one more buffer
								// is read after the user cancels.
								if(pm.isCanceled()) {wasCanceled=true; break;}//Break prevents more reads from server socket
							}
						}catch(SocketTimeoutException ex){
                            JOptionPane.showMessageDialog(pm, "Download timed out reading file: "+appName[i][REMOTE]
							+".\nPlease check your network connection and try again, or contact Example Software for assistance");
							fos.close();
							outFile.delete();
							continue;
						}finally{
							fos.close();
							ios.close();
						}
						// A cancelled download removes its partial file and ends all remaining
						// rows; rows already installed stay installed.
						if(wasCanceled){
							outFile.delete();
							break; //Prevents other loops in the for loop.
						}
						// For "lib/util.jar" this creates "lib" under location; only the first
						// path segment is created.
						if(appName[i][LOCAL].indexOf('/')>0) { //Then need a sub-directory.
						       String dirName=appName[i][LOCAL];
						       dirName=dirName.substring(0,dirName.indexOf('/'));
						       File dir=new File(location.getAbsolutePath()
						           +File.separator+dirName);
						       if(!dir.exists() && !dir.mkdir()){
						           JOptionPane.showMessageDialog(null, "Cannot create subfolder name: "+dirName,
		                                                         "SB Update", JOptionPane.WARNING_MESSAGE);
		                           break; //Prevent loops in the for loop.
						       }
						}
                        String thisFile=location.getCanonicalPath()
                        +File.separatorChar+appName[i][LOCAL];
                        // Carrying the server time onto the file keeps the next check from ticking
                        // this row again.
                        outFile.setLastModified(conn.getLastModified());
                        File oldFile = new File(thisFile);
						File backupFile=new File(thisFile+".old");
						// Any older backup is discarded so the current file can take the .old
						// name; if that rename fails, the user is warned and the download still
						// proceeds.
						if(backupFile.exists()) backupFile.delete();
						if(oldFile.exists() && !oldFile.renameTo(backupFile)){
							JOptionPane.showMessageDialog(null, "Cannot rename existing file: '"
								+oldFile.getAbsolutePath()+"'. Is application still running?",
		                        "SB Update", JOptionPane.WARNING_MESSAGE);
			                }
                        currentDate[i]=releasedDate[i]=new Date(conn.getLastModified());

                        // Applies where the server sends a zip but a different file is installed,
                        // e.g. remote "sbchart.zip" installs "sbchart.exe"; rows whose local name
                        // is itself a zip, such as the help archive, are renamed whole.
                        if(appName[i][REMOTE].endsWith("zip") && !appName[i][LOCAL].endsWith("zip")){ //Unzip it
							ZipFile zipFile=new ZipFile(outFile);
							try{
                            String zipEntryPath=location.getCanonicalPath()
							+File.separator
                            +appName[i][LOCAL]; //Assume only 1 component of file name
							// The archive entry is looked up by the same name as the installed
							// file, at the top level of the zip.
							final ZipEntry entry=zipFile.getEntry(appName[i][LOCAL]);
							fos=new FileOutputStream(zipEntryPath);
							InputStream fis=zipFile.getInputStream(entry);
                            doUpdate(new Runnable() {
                                  public void run(){
                                             pm.setNote("Unzipping...");
                                             // The progress bar is rescaled to the entry's
                                             // uncompressed size for the unzip phase.
                                             pm.progressBar.setMaximum((int)entry.getSize());
									}
                            });
							total=0;
						    while((nBytes=fis.read(buffer,0,buffer.length))>0){
							      fos.write(buffer,0,nBytes);
								  total+=nBytes;
								  final int runTotal=total;
                                  doUpdate(new Runnable() {
                                              public void run(){
                                                 pm.setProgress(runTotal);
                                  }
							      });
								  // Cancelling here does not stop the unzip; the entry is written
								  // in full, and the cancel is acted on afterwards.
								  if(pm.isCanceled()) wasCanceled=true;
						    }
						    fis.close();
						    fos.close();
						    new File(zipEntryPath).setLastModified(conn.getLastModified());
							}finally{
								zipFile.close();
								fos.close();
							}

							// The old file already carries the .old name, hence the message before
							// all remaining rows are abandoned.
							if (wasCanceled) {
								doUpdate(new Runnable() {
                                             public void run(){
                                                 JOptionPane.showMessageDialog(null,"Rename .old file to restore old version",
										                                        "Cancelled error",JOptionPane.INFORMATION_MESSAGE);
											}
                                });
                                break; //Prevent loops in the for loop.
							}

							download[i]=false; //Has been downloaded, so don't do it again!
                            outFile.delete(); //Delete the outFile temp copy of download.
                        }
                        else{
                         // A failed rename leaves the download under its temporary name and warns;
                         // the row is still unticked.
                         if(!outFile.renameTo(new File(thisFile))){
                           JOptionPane.showMessageDialog(null, "Cannot rename new file: '"
                           +outFile.getAbsolutePath()+"' to '"+thisFile+"'"
                           +"\nRename files manually or repeat download after closing StrataBugs applications",
                           "SB Update", JOptionPane.WARNING_MESSAGE);
                         }
                            download[i]=false; //Has been downloaded, so don't do it again!
					    }
					}
				}

				// Runs after the loop ends normally or through a break, so the table refreshes and
				// the dialog closes in both cases.
				doUpdate(new Runnable() {
					 public void run() {
						update.this.table.repaint();
						pm.close();
					 }
				});
			}
			catch (Exception ex) {
				StackTraceElement[] trace=ex.getStackTrace();
				String fullMessage="Problem getting/setting update: \n "+ex.getMessage()+"\nTrace: ";
				int numberedLines=0;
				// Same trace trimming as in checkForUpdate: eight numbered frames or up to the
				// first Swing frame.
				for(int i=0; i<trace.length&&numberedLines<8; i++){
					fullMessage+="\n"+trace[i];
					if(trace[i].getLineNumber()>0) numberedLines++;
	                if(trace[i].getClassName().startsWith("javax.swing.")) break;//Don't print trace lines for swing error handling
				}
				JOptionPane.showMessageDialog(null, fullMessage,"JSbugs Error",
	                                              JOptionPane.ERROR_MESSAGE);
				ex.printStackTrace();
			}
    	}

    }



	/**
	 * The cast assumes an HTTP or HTTPS site; any other scheme, or a failed open, is printed and
	 * yields null. openConnection does not contact the server; that happens on the caller's first
	 * header or stream request.
	 */
	URLConnection getConnection(URL url) {
		try {
			// Set up the URL connection
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();

			if(proxyLogin!=null){
				return connection;
			}

			return connection;
		} catch(IOException e) { // openConnection() failed
			e.printStackTrace();
		} catch(Exception e) { // runtime error
			e.printStackTrace();
		}

		return null;
	}

}
