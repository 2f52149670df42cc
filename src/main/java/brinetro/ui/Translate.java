/*
 * Returns every key unchanged, so whatever string a caller passes is exactly what users see.
 */
package brinetro.ui;

/**
 * Looks up user-visible text. The program has no translations, so every key is its own text.
 */
public class Translate
{
	/** Return the text for a key; with no translation available this is the key itself. */
	public static String text(String key)
	{
		return key;
	}
}
