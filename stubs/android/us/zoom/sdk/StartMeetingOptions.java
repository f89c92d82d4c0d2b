// Stand-in for the Zoom SDK's StartMeetingOptions (SDK not available from a registry).
package us.zoom.sdk;

public class StartMeetingOptions {
	public boolean no_driving_mode;
	public boolean no_titlebar;
	public boolean no_bottom_toolbar;
}
