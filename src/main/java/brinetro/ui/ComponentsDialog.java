/*
 * Builds a two-column form of labelled widgets with OK and Cancel, shows it modally and records
 * which button closed it. Because the constructor blocks in setVisible until the window goes away,
 * callers read clickedOk and the widgets' values right after construction.
 */
package brinetro.ui;

import buoy.widget.BDialog;
import buoy.widget.BFrame;
import buoy.widget.Widget;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A modal dialog showing one row per widget, each with its label (none when the label is ""),
 * and OK and Cancel buttons. It is shown by the constructor, which returns once it is closed.
 */
public class ComponentsDialog extends BDialog
{
	private boolean ok;

	public ComponentsDialog(BFrame parent, String title, Widget[] widgets, String[] labels)
	{
		// The true argument makes the dialog modal, which is what makes setVisible at the end
		// block.
		super(parent, title, true);
		JDialog dialog = getComponent();
		JPanel rows = new JPanel(new GridBagLayout());
		int pad = UIUtilities.getStandardDialogInsets();
		rows.setBorder(BorderFactory.createEmptyBorder(pad, pad, pad, pad));
		for (int i = 0; i < widgets.length; i++)
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = i;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.EAST;
			// labels needs an entry for every widget. An entry of "" leaves the first column
			// empty, while the widget still goes to column 1.
			if (!labels[i].isEmpty())
				rows.add(new JLabel(labels[i]), c);
			c.gridx = 1;
			c.anchor = GridBagConstraints.WEST;
			rows.add(widgets[i].getComponent(), c);
		}
		JButton okButton = new JButton("OK"), cancelButton = new JButton("Cancel");
		okButton.addActionListener(e -> close(true));
		cancelButton.addActionListener(e -> close(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(okButton);
		buttons.add(cancelButton);
		dialog.getContentPane().add(rows, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter presses OK through the default button. Closing the window any other way leaves ok
		// false, so it counts as Cancel.
		dialog.getRootPane().setDefaultButton(okButton);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.pack();
		dialog.setLocationRelativeTo(parent == null ? null : parent.getComponent());
		dialog.setVisible(true);
	}

	/** True when the dialog was closed with OK. */
	public boolean clickedOk()
	{
		return ok;
	}

	private void close(boolean ok)
	{
		// The choice is stored before the window is disposed, so it is already set when the
		// blocked constructor returns.
		this.ok = ok;
		dispose();
	}
}
