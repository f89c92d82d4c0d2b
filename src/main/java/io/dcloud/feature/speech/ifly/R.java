package io.dcloud.feature.speech.ifly;

/**
 * 资源文件同步包名
 */
public final class R {
	private R() {}

	public static final class string {
		private string() {}

		public static final int sp_ifly_error_tips;

		static {
			sp_ifly_error_tips = 2131689775;
		}
	}
}
