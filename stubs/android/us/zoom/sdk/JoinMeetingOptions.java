// Stand-in for the Zoom SDK's JoinMeetingOptions (SDK not available from a registry).
package us.zoom.sdk;

public class JoinMeetingOptions {
	public boolean no_driving_mode;
	public boolean no_titlebar;
	public boolean no_bottom_toolbar;
	public boolean no_invite;
	public boolean no_share;
}
