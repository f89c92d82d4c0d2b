package cn.galtevio.lmeeting;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String KUBI_MESSAGE="us.zoom.sdkexample2.permission.KUBI_MESSAGE";
    }
}
