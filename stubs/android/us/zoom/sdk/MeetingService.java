// Stand-in for the Zoom SDK's MeetingService (SDK not available from a registry); no real meeting.
package us.zoom.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Start/join need a meeting number; they report CONNECTING then INMEETING (or FAILED, error 1,
 * without a number) to the listeners synchronously and return that error code (0 = success).
 * There is no meeting screen to leave, so the meeting ends (status back to IDLE) when the last
 * listener is removed. Each start/join is logged under tag "MeetingService".
 */
public class MeetingService {

	private static final String TAG = "MeetingService";

	private final List<MeetingServiceListener> listeners = new ArrayList<MeetingServiceListener>();
	private MeetingStatus status = MeetingStatus.MEETING_STATUS_IDLE;

	public void addListener(MeetingServiceListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(MeetingServiceListener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty()) {
			status = MeetingStatus.MEETING_STATUS_IDLE;
		}
	}

	public MeetingStatus getMeetingStatus() {
		return status;
	}

	public int startMeetingWithParams(Context context, StartMeetingParams4APIUser params,
			StartMeetingOptions options) {
		Log.i(TAG, "start meeting " + params.meetingNo + " as API user " + params.userId
				+ " (" + params.displayName + ")");
		return enter(params.meetingNo);
	}

	public int joinMeetingWithParams(Context context, JoinMeetingParams params,
			JoinMeetingOptions options) {
		Log.i(TAG, "join meeting " + params.meetingNo + " as " + params.displayName);
		return enter(params.meetingNo);
	}

	public boolean returnToMeeting(Context context) {
		return status == MeetingStatus.MEETING_STATUS_INMEETING;
	}

	private int enter(String meetingNo) {
		if (meetingNo == null || meetingNo.length() == 0) {
			report(MeetingStatus.MEETING_STATUS_FAILED, 1);
			status = MeetingStatus.MEETING_STATUS_IDLE; // nothing to return to
			return 1;
		}
		report(MeetingStatus.MEETING_STATUS_CONNECTING, 0);
		report(MeetingStatus.MEETING_STATUS_INMEETING, 0);
		return 0;
	}

	private void report(MeetingStatus newStatus, int errorCode) {
		status = newStatus;
		for (MeetingServiceListener l : new ArrayList<MeetingServiceListener>(listeners)) {
			l.onMeetingStatusChanged(newStatus, errorCode, 0);
		}
	}
}
