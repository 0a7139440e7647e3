package com.collection.audio.client.http.oss;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;

// placeholder: issue 5
public class ExtOSSAuthCredentialsProvider extends OSSFederationCredentialProvider {

    public ExtOSSAuthCredentialsProvider(String tokenUrl) {
    }

    @Override
    public OSSFederationToken getFederationToken() {
        return null;
    }
}
