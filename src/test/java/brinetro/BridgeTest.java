/*
 * Drives the real application window through its menu items on the event thread and checks the
 * effects from outside: folders made by the bridge, which Bridge threads are alive, and the script
 * text the integration items show. Helpers poll with deadlines because the bridge works on its own
 * thread. Thread sets are compared against a snapshot taken first, because Bridge threads started
 * earlier in the same JVM may still be running. The script test needs python3 on the PATH.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.*;

import brinetro.bridge.Bridge;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The Bridge menu: the bridge thread that lays out the bridge folders, and the integration scripts. */
public class BridgeTest
{
	/**
	 * Looks only at items sitting directly in each top-level menu, skipping submenus, and fails
	 * the test when no item has exactly this text.
	 */
	static JMenuItem item(JFrame frame, String name)
	{
		JMenuBar bar = frame.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			for (java.awt.Component c : bar.getMenu(i).getMenuComponents())
				if (c instanceof JMenuItem && !(c instanceof JMenu) && ((JMenuItem) c).getText().equals(name))
					return (JMenuItem) c;
		throw new AssertionError("no menu item " + name);
	}

	static void click(JMenuItem item) throws Exception
	{
		// invokeAndWait runs the click on the event thread and returns once its action listeners
		// have finished.
		SwingUtilities.invokeAndWait(item::doClick);
	}

	static Set<Thread> bridges()
	{
		// getAllStackTraces lists only live threads, so this is the set of Bridge threads running
		// right now.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof Bridge).collect(Collectors.toSet());
	}

	static boolean waitFor(BooleanSupplier test, long millis) throws InterruptedException
	{
		// Checks again every 50 ms and gives up only once the deadline has passed with the
		// condition still false.
		for (long end = System.currentTimeMillis() + millis; !test.getAsBoolean(); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				return false;
		return true;
	}

	/** A saved, empty scene `name.ads` alone in a new folder (the bridge makes `name/` itself). */
	static File savedScene(String name) throws Exception
	{
		File dir = Files.createTempDirectory("bridge").toFile();
		File file = new File(dir, name + ".ads");
		new Scene().writeToFile(file);
		return file;
	}

	@Test
	public void enablingMakesTheBridgeFoldersDisablingStopsAndQuitEndsTheThread() throws Exception
	{
		File file = savedScene("job");
		Set<Thread> before = bridges();
		BrineTro.main(new String[] {file.getPath()});
		// An empty task run through invokeAndWait returns only after everything already queued on
		// the event thread, so a window that main queued there exists before the search.
		SwingUtilities.invokeAndWait(() -> {});
		JFrame frame = null;
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && f.getTitle().contains("job.ads"))
				frame = (JFrame) f;
		File bridge = new File(file.getParentFile(), "job/bridge"), in = new File(bridge, "in"), out = new File(bridge, "out");
		JMenuItem enable = item(frame, "Enable Bridge");
		click(enable);
		assertTrue(waitFor(() -> in.isDirectory() && out.isDirectory(), 5000));
		click(enable);
		Thread.sleep(200);
		// File.delete removes only empty folders, so the children are deleted first, and the whole
		// chain must succeed.
		assertTrue(in.delete() && out.delete() && bridge.delete());
		assertFalse(waitFor(bridge::exists, 2500), "a disabled bridge makes no folders");
		Set<Thread> started = bridges();
		started.removeAll(before);
		// A disabled bridge keeps its thread. Exactly one new Bridge thread must still be alive
		// here, and only Quit must end it.
		assertEquals(1, started.size());
		click(item(frame, "Quit"));
		for (Thread t : started)
			t.join(3000);
		assertFalse(started.iterator().next().isAlive());
	}

	@Test
	public void anOpenedSceneGetsANewBridgeThatStaysOn() throws Exception
	{
		Set<Thread> others = bridges();
		ADSWindow window = new ADSWindow(new Scene(savedScene("first")));
		click(item(window.getComponent(), "Enable Bridge"));
		// Keeps only the threads that appeared since others was taken, which is the first scene's
		// bridge.
		Set<Thread> old = bridges();
		old.removeAll(others);
		File second = savedScene("second");
		Scene opened = new Scene(second);
		SwingUtilities.invokeAndWait(() -> window.setScene(opened));
		// There is no Enable click for the second scene, so its out folder appearing shows that
		// the bridge stayed on across setScene.
		assertTrue(waitFor(() -> new File(second.getParentFile(), "second/bridge/out").isDirectory(), 5000));
		for (Thread t : old)
			t.join(3000);
		assertTrue(old.stream().noneMatch(Thread::isAlive), "the bridge of the replaced scene ends");
		window.closeWindow();
	}

	/** Prints each global name a script uses but never binds (nor a builtin): a NameError when that line runs. */
	static final String UNBOUND = "import symtable, sys, builtins\n"
		+ "top = symtable.symtable(open(sys.argv[1]).read(), 'script', 'exec')\n"
		+ "bound = {s.get_name() for s in top.get_symbols() if s.is_assigned() or s.is_imported()}\n"
		+ "def walk(t):\n"
		+ "    for s in t.get_symbols():\n"
		+ "        if s.is_global() and s.get_name() not in bound and not hasattr(builtins, s.get_name()):\n"
		+ "            print(s.get_name())\n"
		+ "    for c in t.get_children():\n"
		+ "        walk(c)\n"
		+ "walk(top)\n";

	@Test
	public void eachIntegrationShowsItsScriptAndThePythonCompilesWithEveryNameBound() throws Exception
	{
		ADSWindow window = new ADSWindow(new Scene());
		File dir = Files.createTempDirectory("scripts").toFile();
		for (String name : new String[] {"FreeCAD", "Fusion", "Plasticity", "Rhino"})
		{
			// Frames open before the click are left out, so only the viewers this click opened are
			// counted.
			Set<Frame> before = new HashSet<Frame>(Arrays.asList(Frame.getFrames()));
			click(item(window.getComponent(), name + " Integration"));
			List<TextViewer> shown = new ArrayList<TextViewer>();
			for (Frame f : Frame.getFrames())
				if (f instanceof TextViewer && f.isVisible() && !before.contains(f))
					shown.add((TextViewer) f);
			// Fusion shows five texts and every other integration shows one. The integration name
			// is the failure message.
			assertEquals(name.equals("Fusion") ? 5 : 1, shown.size(), name);
			for (TextViewer viewer : shown)
			{
				String text = viewer.getText();
				SwingUtilities.invokeAndWait(viewer::dispose);
				if (text.startsWith("{"))
					continue; // the Fusion add-in manifest is JSON
				File py = new File(dir, name + shown.indexOf(viewer) + ".py");
				Files.writeString(py.toPath(), text);
				// Exit code 0 means the file compiled. Otherwise the merged output becomes the
				// failure message.
				Process p = new ProcessBuilder("python3", "-m", "py_compile", py.getPath()).redirectErrorStream(true).start();
				String message = new String(p.getInputStream().readAllBytes());
				assertEquals(0, p.waitFor(), name + ": " + message);
				p = new ProcessBuilder("python3", "-c", UNBOUND, py.getPath()).redirectErrorStream(true).start();
				// Errors are merged into the output, so a traceback, like any printed unbound
				// name, makes the text non-empty and fails the test.
				assertEquals("", new String(p.getInputStream().readAllBytes()), name + ": names never bound");
			}
		}
		window.closeWindow();
	}
}
