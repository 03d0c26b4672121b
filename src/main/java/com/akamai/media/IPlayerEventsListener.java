/*
 * Defines the integer event codes and the two callbacks a player listener implements.
 * PlayerRenderer.fireEvent passes one of these codes to every registered listener.
 */
package com.akamai.media;

public interface IPlayerEventsListener 
{
	public static final int PLAYER_EVENT_TYPE_POSITION_UPDATE = 0;
	public static final int PLAYER_EVENT_TYPE_FINISHED = 1;
	public static final int PLAYER_EVENT_TYPE_START_PLAYING = 2;
	public static final int PLAYER_EVENT_TYPE_ERROR = 3;
	public static final int PLAYER_EVENT_TYPE_START_REBUFFERING = 4;
	public static final int PLAYER_EVENT_TYPE_END_REBUFFERING = 5;
	public static final int PLAYER_EVENT_TYPE_SWITCH_REQUESTED = 6;
	public static final int PLAYER_EVENT_TYPE_SWITCH = 7;
	public static final int PLAYER_EVENT_TYPE_LOADING = 8;
	public static final int PLAYER_EXTENDED_EVENT_BANDWIDTH_MEASURE = 9;
	public static final int PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED = 10;
	public static final int PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE = 11;
	public static final int PLAYER_EVENT_TYPE_SIZE_CHANGE = 12;
	       
    /**
     * Called from PlayerRenderer.fireEvent on the caller's thread, which includes the GL render
     * thread via onDrawFrame, and always after any analytics plugin call for the same event.
     */
    void onPlayerEvent(int value);  
    void onPlayerExtendedEvent(int id, int value1, int value2);
}
