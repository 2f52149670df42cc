/*
 * Drives the language terminal through LanguageInterface in two ways: by calling processLanguage
 * directly and by typing into the terminal frame's text area. Before each test user.home is
 * swapped for a fresh temporary directory, and it is put back afterwards. terminalFrame and find
 * locate Swing components by title, type and text. typeWithGpt combines them to tick the GPT box
 * and press Enter on the event thread. The GPT tests start a ChatStandIn HTTP server on a free
 * port and write its URL and a key into ads.properties through writeSettings.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.*;

import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The language terminal: its menu command, typed commands and the GPT option against the chat stand-in. */
public class LanguageTerminalTest
{
	/**
	 * Holds the user.home value from before the test so restoreHome can put it back; tempHome
	 * overwrites it in every test.
	 */
	private String home;

	/**
	 * Runs before each test so that every test starts with user.home set to a new, empty temporary
	 * directory.
	 */
	@BeforeEach
	public void tempHome() throws Exception
	{
		home = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
	}

	/**
	 * JUnit runs this after each test even when the test failed, so the real home is always
	 * restored.
	 */
	@AfterEach
	public void restoreHome()
	{
		System.setProperty("user.home", home);
	}

	/**
	 * Returns the first visible frame titled exactly "Language Terminal", or null when none is
	 * showing; hidden or disposed frames are skipped by the isVisible check.
	 */
	static JFrame terminalFrame()
	{
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && f.getTitle().equals("Language Terminal"))
				return (JFrame) f;
		return null;
	}

	/**
	 * Depth-first search for the first component of the given type whose text equals text, or any
	 * of that type when text is null. The text is read from a JCheckBox or else through a
	 * JMenuItem cast, so a non-null text is only usable with those two kinds. A JMenu is searched
	 * through its popup menu, because its items are not among its direct components.
	 */
	static <T extends Component> T find(Container c, Class<T> type, String text)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child) && (text == null || text.equals(child instanceof JCheckBox ? ((JCheckBox) child).getText() : ((JMenuItem) child).getText())))
				return type.cast(child);
			Container inside = child instanceof javax.swing.JMenu ? ((javax.swing.JMenu) child).getPopupMenu() : child instanceof Container ? (Container) child : null;
			T found = inside == null ? null : find(inside, type, text);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Replaces ads.properties in FileSystem.getSettingsPath; try-with-resources closes the writer,
	 * so the text is on disk when this returns.
	 */
	static void writeSettings(String text) throws Exception
	{
		try (FileWriter out = new FileWriter(FileSystem.getSettingsPath() + "/ads.properties"))
		{
			out.write(text);
		}
	}

	@Test
	public void toolsMenuOpensTheTerminalBesideTheWindowAndClosingRestoresIt() throws Exception
	{
		ADSWindow window = new ADSWindow(new Scene());
		SwingUtilities.invokeAndWait(() -> window.setVisible(true));
		// Bounds are taken before the terminal opens, so the final check can prove that closing
		// puts the window back where it was.
		Rectangle before = window.getBounds();
		JMenuItem item = find(window.getComponent().getJMenuBar(), JMenuItem.class, "Language Terminal");
		SwingUtilities.invokeAndWait(item::doClick);
		JFrame terminal = terminalFrame();
		assertNotNull(terminal);
		Rectangle beside = window.getBounds();
		assertTrue(terminal.getX() >= beside.x + beside.width, "the terminal is right of the window");
		// Sending WINDOW_CLOSING, rather than calling dispose, runs the terminal's closing
		// handling, which is what should restore the window's bounds.
		SwingUtilities.invokeAndWait(() -> terminal.dispatchEvent(new WindowEvent(terminal, WindowEvent.WINDOW_CLOSING)));
		assertEquals(before, window.getBounds());
		SwingUtilities.invokeAndWait(() -> {
			terminal.dispose();
			window.dispose();
		});
	}

	@Test
	public void typedCommandsAnswerForTheScene()
	{
		ADSWindow window = new ADSWindow(StartTest.sampleScene());
		Vector<ObjectInfo> objects = window.getScene().getObjects();
		LanguageInterface li = new LanguageInterface(window);
		// The answers to several questions come back joined with no separator. The expected counts
		// are 4 objects, 1 cube, 2 curves and 1 mesh, because sampleScene's arc tube is counted as
		// a curve.
		assertEquals("There are 4 objects.There is 1 cube.There are 2 curves.There is 1 mesh.",
			li.processLanguage("How many objects are there? How many cubes are there? How many curves are there? How many meshes are there?"));
		String[] kinds = {"Cube", "Curve", "Curve", "Mesh"};
		String list = "";
		// Expected listing in scene order, one line per object with its id and kind, joined by
		// newlines with no trailing one.
		for (int i = 0; i < 4; i++)
			list += (i > 0 ? "\n" : "") + "Object " + objects.elementAt(i).getId() + " is a " + kinds[i];
		assertEquals(list, li.processLanguage("list all objects"));
		// "width 2.5 x 3" must make a cube 2.5 wide whose origin is at x = 3.
		assertEquals("A cube has been added.", li.processLanguage("add a cube width 2.5 x 3"));
		ObjectInfo added = objects.lastElement();
		assertEquals(2.5, added.getObject().getBounds().getSize().x);
		assertEquals(new brinetro.math.Vec3(3, 0, 0), added.getCoords().getOrigin());
		assertEquals("Sorry, I didn't understand your request.", li.processLanguage("sing me a song"));
		window.dispose();
	}

	@Test
	public void collisionQuestionCountsTheOverlappingPairs()
	{
		Scene scene = new Scene();
		// Three unit cubes centred at x = 0, 0.5 and 10. Only the first two are closer than their
		// width of 1, so exactly one pair overlaps.
		for (double x : new double[] {0, 0.5, 10})
			scene.addObject(new brinetro.object.Cube(1, 1, 1), new brinetro.math.CoordinateSystem(new brinetro.math.Vec3(x, 0, 0), brinetro.math.Vec3.vz(), brinetro.math.Vec3.vy()), "Box", null);
		ADSWindow window = new ADSWindow(scene);
		assertEquals("There is 1 collision.", new LanguageInterface(window).processLanguage("do any objects collide"));
		window.dispose();
	}

	@Test
	public void anObjectIdIsNotTakenForAnIndex()
	{
		ADSWindow window = new ADSWindow(StartTest.sampleScene());
		// "object 99" must get the not-understood reply instead of being read as a position in the
		// object list.
		assertEquals("Sorry, I didn't understand your request.", new LanguageInterface(window).processLanguage("list points for object 99"));
		window.dispose();
	}

	/** Tick OpenAI GPT in the terminal, type a line and press Enter; returns the terminal's text. */
	static String typeWithGpt(ADSWindow window, String line) throws Exception
	{
		LanguageInterface li = new LanguageInterface(window);
		// A one-element array lets the lambda hand the text area back out, because a local
		// captured by a lambda must be effectively final.
		JTextArea[] area = new JTextArea[1];
		// Opening the terminal, ticking the box, typing and pressing Enter all happen in one
		// event-thread task, so no other Swing event runs in between.
		SwingUtilities.invokeAndWait(() -> {
			li.displayTerminal();
			JFrame terminal = terminalFrame();
			find(terminal.getContentPane(), JCheckBox.class, "OpenAI GPT").setSelected(true);
			area[0] = (JTextArea) ((javax.swing.JScrollPane) find(terminal.getContentPane(), javax.swing.JScrollPane.class, null)).getViewport().getView();
			area[0].setText(line);
			// dispatchEvent delivers the Enter press synchronously to the area's listeners, so the
			// reply is in the text before the frame is disposed.
			area[0].dispatchEvent(new KeyEvent(area[0], KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			terminal.dispose();
		});
		// The area object outlives its disposed frame, so its text can still be read here.
		return area[0].getText();
	}

	@Test
	public void gptOptionRunsTheStandInsReplyAsACommand() throws Exception
	{
		// Port 0 lets the system pick a free port; the real port is read back from getAddress for
		// the settings URL.
		HttpServer server = chatstub.ChatStandIn.start(0);
		writeSettings("ads.openai_api_key=test\nads.openai_url=http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions\n");
		ADSWindow window = new ADSWindow(new Scene());
		String text = typeWithGpt(window, "add a sphere");
		server.stop(0);
		// Expected transcript: the typed line, the GPT reply echoing it, then the result of
		// running that reply as a command.
		assertTrue(text.startsWith("add a sphere\nGPT: add a sphere\nADS: A sphere has been added."), text);
		assertTrue(window.getScene().getObjects().lastElement().getObject() instanceof Sphere);
		window.dispose();
	}

	@Test
	public void gptOptionShowsTheErrorWithoutKeyOrService() throws Exception
	{
		ADSWindow window = new ADSWindow(new Scene());
		// No settings have been written yet in the fresh home, so the first attempt must report
		// the missing key.
		assertTrue(typeWithGpt(window, "hello").startsWith("hello\nGPT: OpenAI error: no API key"));
		// The server is stopped straight away, so its port refuses connections and the second
		// attempt must report "cannot connect".
		HttpServer server = chatstub.ChatStandIn.start(0);
		server.stop(0);
		writeSettings("ads.openai_api_key=test\nads.openai_url=http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions\n");
		assertTrue(typeWithGpt(window, "hello").startsWith("hello\nGPT: OpenAI error: cannot connect"));
		// Neither failed attempt may add anything to the scene.
		assertEquals(0, window.getScene().getObjects().size());
		window.dispose();
	}
}
