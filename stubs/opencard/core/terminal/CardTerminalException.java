// Stand-in for the OpenCard Framework, written for this project: failure of a card terminal.
package opencard.core.terminal;

public class CardTerminalException extends Exception {
	public CardTerminalException(String message) {
		super(message);
	}
}
