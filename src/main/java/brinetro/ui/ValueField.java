/*
 * Keeps a number in step with the text of a field. Every insert, removal or attribute change
 * parses the text again, and only a valid result replaces the stored value.
 */
package brinetro.ui;

import buoy.widget.BTextField;

import java.awt.Color;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field holding a number. The constraints are a bit set of NONNEGATIVE and NONZERO; text
 * that is not a number or breaks a constraint is shown in red and leaves the value unchanged.
 */
public class ValueField extends BTextField
{
	/**
	 * Bit flags to combine with |. NONNEGATIVE | NONZERO = 3 accepts only positive numbers.
	 */
	public static final int NONNEGATIVE = 1;
	public static final int NONZERO = 2;

	private final int constraints;
	private double value;

	public ValueField(double value, int constraints)
	{
		super(Double.toString(value), 10);
		this.value = value;
		this.constraints = constraints;
		getComponent().getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e)
			{
				textChanged();
			}

			public void removeUpdate(DocumentEvent e)
			{
				textChanged();
			}

			public void changedUpdate(DocumentEvent e)
			{
				textChanged();
			}
		});
	}

	/** The last valid value typed. */
	public double getValue()
	{
		return value;
	}

	private void textChanged()
	{
		boolean valid;
		double d = 0;
		try
		{
			d = Double.parseDouble(getComponent().getText().trim());
			// parseDouble accepts "NaN" and "Infinity", so those are rejected here. With
			// constraints 3, typing "-2" or "0" turns the text red, and getValue keeps the
			// previous number.
			valid = !Double.isNaN(d) && !Double.isInfinite(d) && !((constraints & NONNEGATIVE) != 0 && d < 0) && !((constraints & NONZERO) != 0 && d == 0);
		}
		catch (NumberFormatException ex)
		{
			// Empty or partial text such as "-" fails to parse and is only marked invalid.
			valid = false;
		}
		if (valid)
			value = d;
		getComponent().setForeground(valid ? Color.BLACK : Color.RED);
	}
}
