/*
 * Declares the VPN service's HTTP endpoints as a Retrofit interface, whose implementation Retrofit
 * generates at runtime. Every endpoint is a POST. All of them except logout send form-encoded
 * fields with a fixed User-Agent and the caller's Accept-Language header. The session token
 * travels as a form field named "token" rather than a header. Response bodies are decoded into the
 * model types by the converter configured on the Retrofit instance.
 */
package org.strongswan.android.netmapclient.api;

import java.util.List;

import org.strongswan.android.netmapclient.models.Config;
import org.strongswan.android.netmapclient.models.DoubleVpnModel;
import org.strongswan.android.netmapclient.models.IpInfo;
import org.strongswan.android.netmapclient.models.Promo;
import org.strongswan.android.netmapclient.models.Server;
import org.strongswan.android.netmapclient.models.Status;
import org.strongswan.android.netmapclient.models.Subscription;
import org.strongswan.android.netmapclient.models.Token;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface RequestContainer {

    /**
     * The relative path resolves against the base URL, so a base ending in "/api/" gives
     * ".../api/register".
     */
    @POST("register")
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded", "User-Agent: netmap_and/1.0.0"})
    Call<Token> registerUser(
            @Header("Accept-Language") String languages,
            @Field("username") String username,
            @Field("password") String password);

    @POST("login")
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded", "User-Agent: netmap_and/1.0.0"})
    Call<Token> logIn(
            @Header("Accept-Language") String languages,
            @Field("username") String username,
            @Field("password") String password);

    /**
     * The token returned by logIn or registerUser is sent back in the form body here and on the
     * other token endpoints.
     */
    @POST("servers")
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded", "User-Agent: netmap_and/1.0.0"})
    Call<List<Server>> getServers(
            @Header("Accept-Language") String languages,
            @Field("token") String token);

    /**
     * The leading slash resolves from the host root and ignores the base path, so with a base of
     * ".../api/" the request still reaches "/api/logout". It sends no form body and no custom
     * headers.
     */
    @POST("/api/logout")
    Call<Void> logout();

    @POST("subscriptions")
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded", "User-Agent: netmap_and/1.0.0"})
    Call<List<Subscription>> getSubscriptions(
            @Header("Accept-Language") String languages,
            @Field("token") String token);

    /**
     * The trailing slash is kept in the request URL, as it is for "ip/".
     */
    @POST("promo/")
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded", "User-Agent: netmap_and/1.0.0"})
    Call<Promo> getPromo(
            @Header("Accept-Language") String languages,
            @Field("token") String token);

    @POST("status")
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded", "User-Agent: netmap_and/1.0.0"})
    Call<Status> getStatus(
            @Header("Accept-Language") String languages,
            @Field("token") String token);

    /**
     * Void means only the status code matters, because no body is decoded.
     */
    @POST("recovery")
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded", "User-Agent: netmap_and/1.0.0"})
    Call<Void> restorePassword(
            @Header("Accept-Language") String languages,
            @Field("username") String username);

    /**
     * Retrofit URL-encodes the two ids and substitutes them into the path; for example "3" and "7"
     * give "double/3/7".
     */
    @POST("double/{firstID}/{secondID}")
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded", "User-Agent: netmap_and/1.0.0"})
    Call<Void> setupChain(
            @Header("Accept-Language") String languages,
            @Field("token") String token,
            @Path("firstID") String firstId,
            @Path("secondID") String secondId);

    @POST("double/get")
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded", "User-Agent: netmap_and/1.0.0"})
    Call<DoubleVpnModel> getDoubleVpn(
            @Header("Accept-Language") String languages,
            @Field("token") String token);

    /**
     * The int id is written as decimal text, so 12 gives "config/ovpn/12".
     */
    @POST("config/ovpn/{id}")
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded", "User-Agent: netmap_and/1.0.0"})
    Call<Config> getConfig(
            @Header("Accept-Language") String languages,
            @Field("token") String token,
            @Path("id") int id);

    @POST("ip/")
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded", "User-Agent: netmap_and/1.0.0"})
    Call<IpInfo> getIP(
            @Header("Accept-Language") String languages,
            @Field("token") String token);
}
