/*
 * Forwards every ChangeEvent to the handleStateChange method of the ChangeHandler it was given.
 */
package quarivia;

import javax.swing.event.ChangeEvent;

//The listener class for ChangeEvent
class StateChangeListener implements javax.swing.event.ChangeListener
{
private ChangeHandler adaptee;
StateChangeListener(ChangeHandler adaptee)
{
this.adaptee = adaptee;
}

public void stateChanged(ChangeEvent e)
{
adaptee.handleStateChange(e);
}
}
