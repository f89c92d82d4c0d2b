/*
 * Fetches city information from the data endpoint in one blocking call: the city code and type go
 * out with transcode 1101 as a JSON string, sent alongside a digest of that string.
 */
package cn.galtevio.im.heuristic.service;

import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.HttpUtils;
import cn.galtevio.im.heuristic.utils.ParamTools;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

public class CityService {
	
	public static String dataurl=ConfigParam.DATA_URL;
		public static JSONObject getCityInfo(String cityCode,int cityType) {
		JSONObject jsonparams = new JSONObject();
		jsonparams.put("transcode",1101);
		jsonparams.put("citycode",cityCode);
		jsonparams.put("citytype",cityType);
	    String paramValues = jsonparams.toJSONString();
		// The digest covers this exact string, so paramValues must not change after this point.
		String digest = ParamTools.getdigest(paramValues);
		RequestParams params = new RequestParams();
		params.put("paramvalues", paramValues);
		params.put("digest", digest);

		return HttpUtils.synchttp(dataurl, params);

	}

}
