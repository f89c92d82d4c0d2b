/*
 * Sends signed requests to the data endpoint and turns replies into JSONObjects. One static
 * Retrofit, built when the class loads, serves every call, and init stores the Context used for
 * broadcasts. dataTrans posts paramvalues with its digest, retries through reDataTrans when the
 * first reply's message is not OK, and parses the body as JSON on success. Unless it returns early
 * for a missing response or body, it then records a server-error flag through SystemInit's service
 * and broadcasts broadcast_server_error. fileUpload and fileBatchUpload post multipart bodies to
 * upload.do and parse the reply the same way, but set no flag and send no broadcast.
 */
package cn.galtevio.im.heuristic.retrofit;

import android.content.Context;
import android.util.Log;

import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.utils.BroadcastUtil;
import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.ParamTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitTools {
    /**
     * Set by init and handed to BroadcastUtil; it stays null until init is called.
     */
    private static Context context;
    /**
     * Public and shared; each call creates its ApiService proxy from it.
     */
    public static Retrofit retrofit;
    static {
        Long connectTimeout = 30 * 1000L;
       retrofit =new Retrofit.Builder()
                        .baseUrl(ConfigParam.SERVER_HOST)
                         .addConverterFactory(GsonConverterFactory.create())
                        .client(new OkHttpClient.Builder()
                                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                                .build())
                        .build();
    }
    public static void init(Context context){
        RetrofitTools.context = context;
    }

    /**
     * Returns either the server's parsed JSON or a failure object holding only result and reason.
     * A server reply that itself carries result 0 looks the same to callers as a transport
     * failure.
     */
    public  static JSONObject dataTrans(String paramValues){

        JSONObject json=new JSONObject();

        // The digest covers the exact string that is sent, so paramValues must reach
        // postRequestData unchanged.
        String digest = ParamTools.getdigest(paramValues);
        ApiService apiService =retrofit.create(ApiService.class);
        Call<ResponseBody>call=apiService.postRequestData(paramValues,digest);
        Map<String,Object> resultMap=new HashMap<>();
        try {
            // execute is synchronous and blocks the calling thread until a reply or an
            // IOException; Android does not allow network calls on the main thread.
            Response<ResponseBody> executeResponse =call.execute();
            Response<ResponseBody> response = null;

            System.out.println(executeResponse.message());
            // Upper-casing makes this test case-insensitive, so ok or Ok also count as a normal
            // reply.
            if (executeResponse!= null && executeResponse.message()!=null && executeResponse.message().toUpperCase().equals("OK")){
                //正常情况处理
                Log.i("message",executeResponse.message());
                response = executeResponse;
            }else {
                //做一些重传操作
                RetrofitTools retrofitTools = new RetrofitTools();
                // Makes up to two more attempts; the reply from reDataTrans may be null or still
                // not OK, and both cases are handled below.
                response = retrofitTools.reDataTrans(paramValues, 2);
            }

            if(response!=null&&response.body()!=null){
                String body=response.body().string();
                Log.i("body",body+"--");
                // Only a message of exactly OK counts as success here; anything else sets result
                // 0.
                if(response.message().equals("OK")){
                    resultMap.put("result",1);
                    resultMap.put("reason","成功");
                    resultMap.put("resultvalue",body);
                }else{
                    resultMap.put("result",0);
                    resultMap.put("reason","远程调用失败");
                }
            }else{
                // A missing response or body returns at once, skipping the error flag and the
                // broadcast below.
                json.put("result","0");
                json.put("reason","调用服务端失败");
                return json;
            }
        } catch (IOException e) {
            resultMap.put("result",0);
            resultMap.put("reason","远程调用失败");
            e.printStackTrace();
        }
        Log.i("message",resultMap.toString()+"--");

        // Every path that reaches here has put an Integer 0 or 1 under result, so the cast never
        // sees null.
        if((int)resultMap.get("result")==1){
            Log.i("交互顺序","有执行");
            // The whole body becomes the return value, so callers read the server's own result
            // field, not the 1 stored above.
            json = JSON.parseObject(resultMap.get("resultvalue").toString());
            // Success and failure send the same broadcast; the flag written just before it is what
            // tells the two apart.
            SystemInit.getService().writeShare("data_server_error" ,false);
            //发送广播  服务器没有出错发送广播
            BroadcastUtil.sendBroadcast(context, "broadcast_server_error");
        }else{
            json.put("result","0");
            json.put("reason","调用服务端失败");
            //发送广播  服务器出错发送广播
            SystemInit.getService().writeShare("data_server_error" ,true);
            BroadcastUtil.sendBroadcast(context, "broadcast_server_error");
        }
        return json;
    }

    /**
     *  重传的数据交互
     * @param paramValues
     * @param count
     * @return
     */
    public Response<ResponseBody> reDataTrans(String paramValues,int count){

        // Signs the request the same way dataTrans does, so each retry sends an identical payload
        // and digest.
        String digest = ParamTools.getdigest(paramValues);
        ApiService apiService =retrofit.create(ApiService.class);
        Call<ResponseBody>call=apiService.postRequestData(paramValues,digest);
        Response<ResponseBody> response=null;
        //如果失败次数小于总调用次数
            int currBreakTime = 0;
            // Only a reply with a body and a non-OK message increments the counter, so count 2
            // allows at most two attempts.
            while (currBreakTime < count){
                try {
                    // clone is needed because a Retrofit Call can be executed only once; each pass
                    // sends a fresh copy of the same request.
                    response = call.clone().execute();
                    if(response!=null&&response.body()!=null){
                        //成功返回数据
                        if(response.body() != null &&response.message().toUpperCase().equals("OK")){
                            // An OK message ends the retries at once with that response.
                            return  response;
                        }
                        String body=response.body().string();
                        Log.i("body",body+"--");
                        currBreakTime++;
                    }else{
                        // A reply without a body stops retrying and returns null, which dataTrans
                        // treats as a failed call.
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception returns the last response seen, which is null if it happened
                    // on the first attempt.
                    return response;
                }
            }
        // Reached after count non-OK replies, returning the last of them, or null when count is 0
        // or less.
        return response;
    }

    /**
     * Sends one file plus form parts in a single attempt, with no retries, no error flag and no
     * broadcast.
     */
    public static JSONObject fileUpload(Map<String,Object> paramValues, File file){

        JSONObject json=new JSONObject();

        Map<String,Object> resultMap=new HashMap<>();
        Map<String, RequestBody> fileRequestBodyMap = new HashMap<>();

            // The whole file becomes the request body under the generic multipart/form-data type;
            // no content type is detected from the file.
            RequestBody fileRequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);

        // The part name carries a filename into the Content-Disposition header: Retrofit writes
        // form-data; name="KEY", so the key file"; filename="a.jpg becomes name="file";
        // filename="a.jpg".
        fileRequestBodyMap.put("file\"; filename=\"" + file.getName(), fileRequestBody);


        ApiService apiService =retrofit.create(ApiService.class);
        Call<ResponseBody> call = apiService.uploadFile(paramValues,fileRequestBodyMap);

        try {
            Response<ResponseBody> response = call.execute();
            String body=response.body()!=null?response.body().string():null;
            Log.i("body",body+"--");
            // Success needs both a body and a message of exactly OK.
            if(body!=null&&response.message().equals("OK")){
                resultMap.put("result",1);
                resultMap.put("reason","成功");
                resultMap.put("resultvalue",body);
            }else{
                resultMap.put("result",0);
                resultMap.put("reason","远程调用失败");
            }
        } catch (IOException e) {
            resultMap.put("result",0);
            resultMap.put("reason","远程调用失败");
            e.printStackTrace();
        }
        Log.i("message",resultMap.toString()+"--");

        if((int)resultMap.get("result")==1){
            Log.i("交互顺序","有执行");
            json = JSON.parseObject(resultMap.get("resultvalue").toString());
        }else{
            json.put("result","0");
            json.put("reason","调用服务端失败");
        }

        return json;
    }

    /**
     * Same flow as fileUpload, with one part per file, all sent in a single request.
     */
    public static JSONObject fileBatchUpload(Map<String,Object> paramValues, List<File> fileList){

        JSONObject json=new JSONObject();

        Map<String,Object> resultMap=new HashMap<>();
        Map<String, RequestBody> fileRequestBodyMap = new HashMap<>();

        // An empty list sends only the form parts.
        for (File file:fileList){
            RequestBody fileRequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            // Parts are keyed by file name, so files sharing a name leave only the last one in the
            // map, and HashMap gives the parts no fixed order.
            fileRequestBodyMap.put("file\"; filename=\"" + file.getName(), fileRequestBody);
        }


        ApiService apiService =retrofit.create(ApiService.class);
        Call<ResponseBody> call = apiService.uploadFile(paramValues,fileRequestBodyMap);

        try {
            Response<ResponseBody> response = call.execute();
            String body=response.body()!=null?response.body().string():null;
            Log.i("body",body+"--");
            if(body!=null&&response.message().equals("OK")){
                resultMap.put("result",1);
                resultMap.put("reason","成功");
                // The body is stored under resultValue here, the same key the parse step below
                // reads back.
                resultMap.put("resultValue",body);
            }else{
                resultMap.put("result",0);
                resultMap.put("reason","远程调用失败");
            }
        } catch (IOException e) {
            resultMap.put("result",0);
            resultMap.put("reason","远程调用失败");
            e.printStackTrace();
        }
        Log.i("message",resultMap.toString()+"--");

        if((int)resultMap.get("result")==1){
            Log.i("交互顺序","有执行");
            json = JSON.parseObject(resultMap.get("resultValue").toString());
        }else{
            json.put("result","0");
            json.put("reason","调用服务端失败");
        }

        return json;
    }

}
