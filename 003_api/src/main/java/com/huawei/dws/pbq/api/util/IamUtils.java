/*
 * Exchanges an IAM auth token for a temporary access key credential through the IAM SDK, and
 * checks whether such a credential has expired. The two-argument method builds a client
 * authenticated by the token, sends a request whose identity method is token, and returns the
 * credential from the reply; the one-argument form passes no region, which falls back to the
 * global endpoint.
 */
package com.huawei.dws.pbq.api.util;

import com.taldenex.sdk.core.auth.ICredential;
import com.taldenex.sdk.core.region.Region;
import com.taldenex.sdk.iam.v3.IAMCredentials;
import com.taldenex.sdk.iam.v3.IamClient;
import com.taldenex.sdk.iam.v3.model.CreateTemporaryAccessKeyByTokenRequest;
import com.taldenex.sdk.iam.v3.model.CreateTemporaryAccessKeyByTokenRequestBody;
import com.taldenex.sdk.iam.v3.model.CreateTemporaryAccessKeyByTokenResponse;
import com.taldenex.sdk.iam.v3.model.Credential;
import com.taldenex.sdk.iam.v3.model.TokenAuth;
import com.taldenex.sdk.iam.v3.model.TokenAuthIdentity;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class IamUtils {
    /**
     * Region used whenever the caller gives none.
     */
    private static final Region GLOBAL = new Region("global", "https://iam.myhuaweicloud.com");

    public static Credential getTemporaryAccessKeyByToken(String token, Region region) {
        if (region == null) region = GLOBAL;
        ICredential auth = new IAMCredentials()
                .withXAuthToken(token);
        // SSL verification of the IAM endpoint stays enabled.
        com.taldenex.sdk.core.http.HttpConfig httpConfig = com.taldenex.sdk.core.http.HttpConfig
                .getDefaultHttpConfig().withIgnoreSSLVerification(false);
        IamClient client = IamClient.newBuilder()
                .withCredential(auth)
                .withRegion(region)
                .withHttpConfig(httpConfig)
                .build();
        CreateTemporaryAccessKeyByTokenRequest request = new CreateTemporaryAccessKeyByTokenRequest();
        CreateTemporaryAccessKeyByTokenRequestBody body = new CreateTemporaryAccessKeyByTokenRequestBody();
        List<TokenAuthIdentity.MethodsEnum> listIdentityMethods = new ArrayList<>();
        // Only the token method is listed and no other identity fields are set, so the request
        // relies on the token given to IAMCredentials.
        listIdentityMethods.add(TokenAuthIdentity.MethodsEnum.fromValue("token"));
        TokenAuthIdentity identityAuth = new TokenAuthIdentity();
        identityAuth.withMethods(listIdentityMethods);
        TokenAuth authBody = new TokenAuth();
        authBody.withIdentity(identityAuth);
        body.withAuth(authBody);
        request.withBody(body);
        // A new client is built on every call and nothing is cached; SDK errors reach the caller
        // unchanged.
        CreateTemporaryAccessKeyByTokenResponse response = client.createTemporaryAccessKeyByToken(request);
        return response.getCredential();
    }

    public static Credential getTemporaryAccessKeyByToken(String token) {
        return getTemporaryAccessKeyByToken(token, null);
    }

    public static boolean isCredentialExpired(Credential credential) {
        // A credential without expiresAt counts as never expiring; otherwise the string must parse
        // as an ISO-8601 date-time with an offset, and isAfter compares instants, so that offset
        // does not change the result.
        if (credential.getExpiresAt() == null)  return false;
        return ZonedDateTime.now(ZoneId.of("Z")).isAfter(ZonedDateTime.parse(credential.getExpiresAt()));
    }
}
