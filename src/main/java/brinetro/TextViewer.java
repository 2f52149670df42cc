/*
 * A standalone read-only text frame: the constructor builds and shows it, setText fills it later,
 * and closing disposes only this frame.
 */
package brinetro;

import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A window that shows a text read-only, so that it can be read and copied.
 */
public class TextViewer extends JFrame
{
	private final JTextArea area = new JTextArea(30, 90);

	/** Create and show the window. */
	public TextViewer()
	{
		super("Text");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		area.setEditable(false);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		getContentPane().add(new JScrollPane(area));
		pack();
		setVisible(true);
	}

	/** Show a text. */
	public void setText(String text)
	{
		area.setText(text);
		// Moving the caret to the start makes the scroll pane show the top of a long text rather
		// than its end.
		area.setCaretPosition(0);
	}

	/** The text shown. */
	public String getText()
	{
		return area.getText();
	}
}
