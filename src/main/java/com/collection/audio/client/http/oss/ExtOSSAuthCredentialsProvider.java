/*
 * Supplies temporary OSS credentials. Each time the OSS SDK asks, it calls the given token URL
 * with the saved bearer token and turns the response's data object into an OSSFederationToken.
 */
package com.collection.audio.client.http.oss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.collection.audio.client.MyApplication;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从服务端获取OSS临时凭证，请求头带上保存的用户token
 */
public class ExtOSSAuthCredentialsProvider extends OSSFederationCredentialProvider {

    private String tokenUrl;

    public ExtOSSAuthCredentialsProvider(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    @Override
    public OSSFederationToken getFederationToken() throws ClientException {
        String token = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.publicKey, "");
        Request request = new Request.Builder().url(tokenUrl).header("Authorization", "Bearer " + token).build();
        // A new OkHttpClient is created per call, and the response is closed when the block ends.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // Non-2xx replies become a ClientException carrying the status code, so the SDK
                // sees a failed credential fetch.
                throw new ClientException("OSS token request failed: " + response.code());
            }
            JSONObject data = new JSONObject(response.body().string()).getJSONObject("data");
            // All four keys are required: a missing one throws JSONException, which is wrapped
            // below. expiration is passed through as the server's string.
            return new OSSFederationToken(data.getString("accessKeyId"), data.getString("accessKeySecret"),
                    data.getString("securityToken"), data.getString("expiration"));
        } catch (IOException | JSONException e) {
            throw new ClientException(e);
        }
    }
}
