package display;

/**
 * Display settings shared by the views.
 */
public final class DisplayConfig {

	/** The settings in force. */
	public static DisplayConfig current = new DisplayConfig();

	/** Height in dp kept free under the board; 0 unless something sets it. */
	public int reservedHeight = 0;
}
