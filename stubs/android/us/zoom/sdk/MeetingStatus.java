// Stand-in for the Zoom SDK's MeetingStatus (SDK not available from a registry).
package us.zoom.sdk;

public enum MeetingStatus {
	MEETING_STATUS_IDLE, MEETING_STATUS_CONNECTING, MEETING_STATUS_INMEETING, MEETING_STATUS_FAILED
}
