/*
 * Tests the updater against a download site served from a temporary folder. Each test gets a
 * "site" folder, served by a JDK HttpServer on a free localhost port, and an "install" folder that
 * the model uses as its location. The update.site property points the model at that server, and
 * the model starts in test mode. The handler sends each file's date as Last-Modified, and put
 * gives files chosen ages, so the model's date comparisons can be steered. await lets assertions
 * wait for the background threads that checks and downloads start.
 */
package norvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

// Runs the updater's jobs against a download site served over HTTP from a temporary folder
public class UpdateTest {
	// On tmpfs where there is one, so that the installation lies on another filesystem than java.io.tmpdir
	@Rule public TemporaryFolder tmp=new TemporaryFolder(new File("/dev/shm").isDirectory() ? new File("/dev/shm") : null);
	File site, install;
	HttpServer server;
	AppsTableModel model=new AppsTableModel();
	JTable table=new JTable(model);

	@Before public void setUp() throws Exception {
		site=tmp.newFolder("site");
		install=tmp.newFolder("install");
		// Port 0 lets the system pick a free port; the real port is read back for update.site.
		server=HttpServer.create(new InetSocketAddress("localhost",0),0);
		server.createContext("/",new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// The request path maps straight onto the site folder; a missing path or a
				// directory gets 404, where -1 means no body.
				File f=new File(site,ex.getRequestURI().getPath());
				if(!f.isFile()) ex.sendResponseHeaders(404,-1);
				else{
					// HTTP dates in GMT carry whole seconds only, which is why put truncates file
					// times to the second.
					SimpleDateFormat http=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",Locale.US);
					http.setTimeZone(TimeZone.getTimeZone("GMT"));
					ex.getResponseHeaders().set("Last-Modified",http.format(new Date(f.lastModified())));
					// The length must be sent before the body; the copy then streams exactly that
					// many bytes.
					ex.sendResponseHeaders(200,f.length());
					Files.copy(f.toPath(),ex.getResponseBody());
				}
				ex.close();
			}
		});
		server.start();
		// Paths the model asks for, such as v2.0/test/util.jar, resolve under the site folder.
		System.setProperty("update.site","http://localhost:"+server.getAddress().getPort()+"/");
		model.location=install;
		model.setTestVersion(true);
	}
	@After public void tearDown(){
		server.stop(0);
	}

	// Writes the text to folder/name, dated hoursAgo hours back to the whole second
	static File put(File folder, String name, String text, int hoursAgo) throws IOException {
		File f=new File(folder,name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(),text.getBytes("UTF-8"));
		// Dividing by 1000 and multiplying back drops the milliseconds; for hoursAgo 3 the time is
		// now in seconds minus 10800, times 1000. The 3600L keeps the product in long arithmetic.
		f.setLastModified((System.currentTimeMillis()/1000-hoursAgo*3600L)*1000);
		return f;
	}
	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()),"UTF-8");
	}
	// Flushes the event queue, then waits for the threads that the owner class starts
	static void await(Class<?> owner) throws Exception {
		// The empty task runs only after earlier queued events, so threads those events start
		// already exist when the scan below runs.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run(){}
		});
		for(Thread t : Thread.getAllStackTraces().keySet()) {
			// Only anonymous Thread subclasses declared inside owner match, such as the one in
			// FrameUpdate.check; plain Thread objects have no enclosing class.
			if(t.getClass().getEnclosingClass()!=owner) continue;
			// Waits up to 30 seconds per thread, then fails if the thread is still alive.
			t.join(30000);
			assertFalse("Still running: "+t,t.isAlive());
		}
	}

	@Test public void checkTicksNewerComponents() throws Exception {
		File newer=put(site,"v2.0/test/jsbugs2_0.jar","new panel",1);
		put(install,"jsbugs2_0.jar","old panel",3);
		put(site,"v2.0/test/Model2.jar","older model",5);
		put(install,"lib/Model2.jar","model",3);
		put(site,"v2.0/test/util.jar","util",2);
		put(site,"v2.0/test/sbugs2-0_demo.zip","demo",1);
		put(install,"sbugs2-0_demo.mdb","my data",30);
		put(site,"v2.0/test/v2Lithology.zip","lithology",1);

		model.checkForUpdate(table);

		assertEquals(true,model.getValueAt(0,5));
		assertEquals(model.df.format(new Date(newer.lastModified())),model.getValueAt(0,3));
		// 9 is the byte length of "new panel".
		assertEquals("9",model.getValueAt(0,4));
		assertEquals(false,model.getValueAt(1,5)); // Site older than the local copy
		// Row 3 has no local copy, so it is shown as not found and ticked.
		assertEquals("Not found",model.getValueAt(3,2));
		assertEquals(true,model.getValueAt(3,5));
		assertEquals("No update available",model.getValueAt(2,3)); // Not on the site
		assertEquals("",model.getValueAt(2,4));
		assertFalse(model.isCellEditable(2,5));
		assertEquals(false,model.getValueAt(6,5)); // A newer database never replaces the user's
		assertEquals(false,model.getValueAt(7,5)); // Nor is the lithology description fetched unasked
		assertTrue(model.isCellEditable(7,5));
		System.clearProperty("update.site");
		// With the property cleared, makeURL falls back to its built-in site.
		assertEquals("https",model.makeURL(0).getProtocol()); // The vendor's site is reached over HTTPS only
	}

	@Test public void downloadFetchesTickedComponents() throws Exception {
		File panel=put(site,"v2.0/test/jsbugs2_0.jar","new panel",1);
		put(install,"jsbugs2_0.jar","old panel",3);
		File util=put(site,"v2.0/test/util.jar","new util",2);
		File chart=new File(site,"v2.0/test/sbchart.zip");
		ZipOutputStream zos=new ZipOutputStream(new FileOutputStream(chart));
		zos.putNextEntry(new ZipEntry("sbchart.exe"));
		zos.write("charts".getBytes("UTF-8"));
		zos.close();
		// chart.zip gets util.jar's timestamp.
		chart.setLastModified(util.lastModified());

		model.checkForUpdate(table);
		model.getUpdates(table);
		// getUpdates works on threads declared in AppsTableModel, so this waits for the files to
		// land before the asserts.
		await(AppsTableModel.class);

		assertEquals("new panel",read(new File(install,"jsbugs2_0.jar")));
		// The replaced file is kept beside the new one with ".old" appended.
		assertEquals("old panel",read(new File(install,"jsbugs2_0.jar.old")));
		assertEquals(panel.lastModified(),new File(install,"jsbugs2_0.jar").lastModified());
		assertEquals("new util",read(new File(install,"lib/util.jar")));
		assertEquals(util.lastModified(),new File(install,"lib/util.jar").lastModified());
		// The zip is unpacked into the install folder rather than saved as a zip, and the
		// extracted file takes the zip's date.
		assertEquals("charts",read(new File(install,"sbchart.exe")));
		assertEquals(chart.lastModified(),new File(install,"sbchart.exe").lastModified());
		// After a download the row is unticked, and its current date equals the online date.
		assertEquals(false,model.getValueAt(3,5));
		assertEquals(model.getValueAt(3,3),model.getValueAt(3,2));
	}

	@Test public void testVersionBoxSwitchesRelease() throws Exception {
		File test=put(site,"v2.0/test/SBugsML2-0.xsd","test schema",1);
		File prod=put(site,"v2.0/prod/SBugsML2-0.xsd","production schema",20);
		put(site,"v2.0/test/chart.zhp","help",1);
		final FrameUpdate frame=new FrameUpdate(install);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run(){
				frame.setVisible(true);
			}
		});
		// Opening the window starts a check on a FrameUpdate thread, which this waits for.
		await(FrameUpdate.class);
		// Only df is used from the test's own model, to format dates the same way as the frame's
		// model.
		assertEquals(model.df.format(new Date(test.lastModified())),frame.model.getValueAt(29,3));

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run(){
				frame.testVersion.doClick();
			}
		});
		await(FrameUpdate.class);
		assertFalse(frame.model.isTestVersion());
		// After the click, row 29 shows the prod file's date instead of the test file's.
		assertEquals(model.df.format(new Date(prod.lastModified())),frame.model.getValueAt(29,3));
		// chart.zhp exists only under test, so in the production release row 39 has no update.
		assertEquals("No update available",frame.model.getValueAt(39,3));
		frame.dispose();
	}
}
