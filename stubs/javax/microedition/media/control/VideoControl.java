/*
 * Stand-in for the part of JSR-135 (Mobile Media API) that the host lacks: the control a video
 * player offers; the program uses only what it shares with GUIControl.
 */
package javax.microedition.media.control;

public interface VideoControl extends GUIControl {
}
