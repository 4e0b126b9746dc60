/*
 * Stand-in for the part of JSR-135 (Mobile Media API) that the host lacks: the control that
 * gives a player's display as an lcdui Item. Only the members the program calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);
}
