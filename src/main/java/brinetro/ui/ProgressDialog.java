/*
 * Shows a non-modal progress bar with a Cancel button for a task on another thread. All widget
 * work goes to the event thread through onEDT, and the volatile running flag is the only state the
 * worker reads. Once running is false it is never set back, so each instance runs only once.
 */
package brinetro.ui;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A small window showing the progress of a long task run on a worker thread, with a Cancel button.
 * The worker polls isRunning() and stops once the user has cancelled or closed the window.
 */
public class ProgressDialog
{
	private final String title;
	/**
	 * Volatile so a worker thread polling isRunning sees a cancel made on the event thread.
	 */
	private volatile boolean running = true;
	private JDialog dialog;
	private JProgressBar bar;

	public ProgressDialog(String title)
	{
		this.title = title;
	}

	/** Show the window and return at once. */
	public void start()
	{
		onEDT(() -> {
			// If close ran before this queued task, no window is built at all.
			if (!running)
				return;
			dialog = new JDialog((java.awt.Frame) null, title, false);
			// The window's close button goes through the listener, so it clears running just as
			// Cancel does.
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			dialog.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e)
				{
					close();
				}
			});
			bar = new JProgressBar(0, 100);
			bar.setStringPainted(true);
			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(e -> close());
			JPanel panel = new JPanel(new BorderLayout(8, 8));
			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			panel.add(bar, BorderLayout.CENTER);
			panel.add(cancel, BorderLayout.EAST);
			dialog.getContentPane().add(panel);
			dialog.setSize(360, 90);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
		});
	}

	/** Show a percentage, 0 to 100; may be called from any thread. */
	public void setProgress(int percent)
	{
		// The value is clamped before it is queued: 150 shows as 100 and -5 as 0. Updates that
		// arrive before start has built the bar are dropped.
		int value = Math.max(0, Math.min(100, percent));
		onEDT(() -> {
			if (bar != null)
				bar.setValue(value);
		});
	}

	/** True until the user cancels or closes the window, or close() runs. */
	public boolean isRunning()
	{
		return running;
	}

	/** Hide and dispose of the window; may be called from any thread. */
	public void close()
	{
		// The flag is cleared at once on the calling thread, while disposal may be queued to run
		// later.
		running = false;
		onEDT(() -> {
			if (dialog != null)
				dialog.dispose();
		});
	}

	private static void onEDT(Runnable r)
	{
		// On the event thread the task runs at once. From any other thread it is queued, so
		// callers return without waiting.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
