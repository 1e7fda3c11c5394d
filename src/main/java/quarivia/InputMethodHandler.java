/*
 * Holds a QuariVia instance and answers both input-method events, text changes and caret moves, by
 * doing nothing.
 */
package quarivia;

import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;

class InputMethodHandler implements InputMethodListener{
	private QuariVia adaptee;

	InputMethodHandler(QuariVia adaptee) {
		this.adaptee = adaptee;
	}
	public void inputMethodTextChanged(InputMethodEvent inputMethodEvent) {
	}

	public void caretPositionChanged(InputMethodEvent inputMethodEvent) {
	}
}
