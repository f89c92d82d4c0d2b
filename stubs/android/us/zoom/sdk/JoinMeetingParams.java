// Stand-in for the Zoom SDK's JoinMeetingParams (SDK not available from a registry).
package us.zoom.sdk;

public class JoinMeetingParams {
	public String meetingNo;
	public String displayName;
}
