/*
 * Declares the Retrofit endpoints, relative to the base URL of the Retrofit that creates it:
 * signed data requests to requestData.do by form POST or query GET, downloads from a given URL,
 * and multipart uploads to upload.do or uploadsmallandbig.do.
 */
package cn.galtevio.im.heuristic.retrofit;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiService {

    /**
     * Both fields travel form-encoded in the body; dataTrans fills digest from ParamTools over the
     * same paramvalues string.
     */
    @FormUrlEncoded
    @POST("requestData.do")
    Call<ResponseBody> postRequestData(@Field("paramvalues") String paramvalues, @Field("digest") String digest);

    @GET("requestData.do")
    Call<ResponseBody> getRequestData(@Query("paramvalues") String paramvalues, @Query("digest") String digest);

    /**
     * A full URL is used as given; a relative one is resolved against the base URL.
     */
    @GET
    Call<ResponseBody> download(@Url String fileUrl);;

    @Multipart
    @POST("upload.do")
    Call<ResponseBody> uploadFile(@PartMap Map<String, Object> maps, @PartMap Map<String, RequestBody> files);

    @Multipart
    @POST("uploadsmallandbig.do")
    Call<ResponseBody> uploadsmallandbig(@PartMap Map<String, Object> maps, @PartMap Map<String, RequestBody> files);

}
