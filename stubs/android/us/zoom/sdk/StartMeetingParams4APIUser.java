// Stand-in for the Zoom SDK's StartMeetingParams4APIUser (SDK not available from a registry).
package us.zoom.sdk;

public class StartMeetingParams4APIUser {
	public String userId;
	public String zoomToken;
	public String meetingNo;
	public String displayName;
}
