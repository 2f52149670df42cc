// Stand-in for the user's account and licence service, which cannot be had here.
package brinetro;

import javax.swing.JOptionPane;

/**
 * The user's licence. No account or licence service is reachable from this build, so the licence
 * is always the unlicensed index 0: features that need a licence stay locked.
 */
public class Account
{
	/** The index of an unlicensed account. */
	private static final int UNLICENSED = 0;

	public Account()
	{
	}

	/** The licence tier: always unlicensed here. */
	public int getLicenseIndex()
	{
		return UNLICENSED;
	}

	/** Show a plain form saying that this build has no licence. */
	public void displayForm()
	{
		JOptionPane.showMessageDialog(null,
				"No licence: this build has no account or licence service, so licensed features stay locked.",
				"Account", JOptionPane.INFORMATION_MESSAGE);
	}
}
