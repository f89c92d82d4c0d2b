package cn.galtevio.lmeeting.zoom;

/** Marker for the meeting screens (ClassRoomDetailActivity implements it); it defines no constants yet. */
public interface Constants {
}
