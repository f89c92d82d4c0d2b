// Stand-in for the Zoom SDK's MeetingServiceListener (SDK not available from a registry).
package us.zoom.sdk;

public interface MeetingServiceListener {
	void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode);
}
