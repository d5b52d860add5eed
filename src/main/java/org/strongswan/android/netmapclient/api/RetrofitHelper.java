/*
 * Wraps the generated RequestContainer in blocking methods that each run one HTTP call and turn
 * failures into exceptions. One shared instance holds a single OkHttpClient and a single Retrofit
 * with a Gson converter, and parseError reuses that converter to read error bodies. Non-2xx
 * responses raise an exception carrying the message parsed from the body. logIn and register throw
 * IOException, while the other calls throw APIException with the status code as a string, or
 * "error" when execute itself fails. clearConnectionPool evicts pooled connections on a
 * short-lived background thread.
 */
package org.strongswan.android.netmapclient.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.strongswan.android.netmapclient.models.APIError;
import org.strongswan.android.netmapclient.models.APIException;
import org.strongswan.android.netmapclient.models.DoubleVpnModel;
import org.strongswan.android.netmapclient.models.IpInfo;
import org.strongswan.android.netmapclient.models.Promo;
import org.strongswan.android.netmapclient.models.Server;
import org.strongswan.android.netmapclient.models.Status;
import org.strongswan.android.netmapclient.models.Subscription;
import org.strongswan.android.netmapclient.models.Token;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitHelper {

    private static RetrofitHelper instance;
    private Retrofit retrofit;
    private RequestContainer requestContainer;
    /**
     * The no-arg constructor uses this default. The host constructor overwrites it before calling
     * initRetrofit, which reads it, so that order must hold.
     */
    private String baseUrl = "https://vpn-service.example/api/";
    private OkHttpClient httpClient;

    private RetrofitHelper(String baseUrl) {
        this.baseUrl = "https://" + baseUrl + "/api/";
        initRetrofit();
    }

    private RetrofitHelper() {
        initRetrofit();
    }

    public static RetrofitHelper getInstance() {
        if (instance == null) {
            instance = new RetrofitHelper();
        }

        return instance;
    }

    /**
     * The first getInstance call of either kind fixes the base URL; after that, hostUrl is ignored
     * and the existing instance is returned.
     */
    public static RetrofitHelper getInstance(String hostUrl) {
        if (instance == null) {
            instance = new RetrofitHelper(hostUrl);
        }

        return instance;
    }

    /**
     * Each timeout applies separately to the connect, read and write phases of a call.
     */
    private void initRetrofit() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder().baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create()).build();
        // Needs retrofit to be built first, since the interface proxy is created from it.
        requestContainer = retrofit.create(RequestContainer.class);
    }

    /**
     * Sends request to log in user. Handles server response for a proper result processing.
     */
    public Token logIn(String languages, String username, String password) throws IOException {
        // execute runs synchronously on the calling thread, so on Android this and the other calls
        // must run off the main thread.
        Call<Token> logIn = requestContainer.logIn(languages, username, password);
        Response<Token> logInResponse = logIn.execute();
        if (!logInResponse.isSuccessful()) {
            APIError apiError = parseError(logInResponse);
            // A non-2xx status becomes an IOException carrying the server's message. An
            // IOException from execute passes through unchanged.
            throw new IOException(apiError.getMessage());
        }

        return logInResponse.body();
    }

    public Token register(String languages, String username, String password) throws IOException {
        Call<Token> registerUser = requestContainer.registerUser(languages, username, password);
        Response<Token> registerUserResponse = registerUser.execute();
        if (!registerUserResponse.isSuccessful()) {
            APIError apiError = parseError(registerUserResponse);
            throw new IOException(apiError.getMessage());
        }

        return registerUserResponse.body();
    }


    public List<Server> getServers(String languages, String token) throws APIException {
        try {
            Call<List<Server>> servers = requestContainer.getServers(languages, token);
            Response<List<Server>> serverResponse = servers.execute();
            if (!serverResponse.isSuccessful()) {
                APIError apiError = parseError(serverResponse);
                // The HTTP status is passed as text, for example 401 becomes "401".
                throw new APIException(apiError.getMessage(), Integer.toString(serverResponse.code()));
            } else {
                return serverResponse.body();
            }
        } catch (IOException e) {
            // Transport failures such as timeouts or no connection get the code "error", which
            // callers can tell apart from numeric HTTP codes.
            throw new APIException(e.getMessage(), "error");
        }
    }

    public List<Subscription> getSubscription(String languages, String token) throws APIException {
        try {
            Call<List<Subscription>> subscriptions = requestContainer.getSubscriptions(languages, token);
            Response<List<Subscription>> subResponse = subscriptions.execute();
            if (!subResponse.isSuccessful()) {
                APIError apiError = parseError(subResponse);
                throw new APIException(apiError.getMessage(), Integer.toString(subResponse.code()));
            } else {
                return subResponse.body();
            }
        } catch (IOException e) {
            throw new APIException(e.getMessage(), "error");
        }
    }

    public Promo getPromo(String languages, String token) throws APIException {
        try {
            Call<Promo> promo = requestContainer.getPromo(languages, token);
            Response<Promo> promoResponse = promo.execute();
            if (!promoResponse.isSuccessful()) {
                APIError apiError = parseError(promoResponse);
                throw new APIException(apiError.getMessage(), Integer.toString(promoResponse.code()));
            } else {
                return promoResponse.body();
            }
        } catch (IOException e) {
            throw new APIException(e.getMessage(), "error");
        }
    }

    public Status getStatus(String languages, String token) throws APIException {
        try {
            Call<Status> status = requestContainer.getStatus(languages, token);
            Response<Status> statusResponse = status.execute();
            if (!statusResponse.isSuccessful()) {
                APIError apiError = parseError(statusResponse);
                throw new APIException(apiError.getMessage(), Integer.toString(statusResponse.code()));
            } else {
                return statusResponse.body();
            }
        } catch (IOException e) {
            throw new APIException(e.getMessage(), "error");
        }
    }

    /**
     * Returns true on success and never false; every failure is thrown instead.
     */
    public boolean restorePass(String languages, String username) throws APIException {
        try {
            Call<Void> recoverCall = requestContainer.restorePassword(languages, username);
            Response<Void> recoverResponse = recoverCall.execute();
            if (!recoverResponse.isSuccessful()) {
                APIError apiError = parseError(recoverResponse);
                throw new APIException(apiError.getMessage(), Integer.toString(recoverResponse.code()));
            } else {
                return true;
            }
        } catch (IOException e) {
            throw new APIException(e.getMessage(), "error");
        }
    }

    /**
     * Same pattern as restorePass: true on a 2xx status, an APIException otherwise.
     */
    public boolean setupChain(String languages, String token, String firstId, String secondId) throws APIException {
        try {
            Call<Void> chainCall = requestContainer.setupChain(languages, token, firstId, secondId);
            Response<Void> chainResponse = chainCall.execute();
            if (!chainResponse.isSuccessful()) {
                APIError apiError = parseError(chainResponse);
                throw new APIException(apiError.getMessage(), Integer.toString(chainResponse.code()));
            } else {
                return true;
            }
        } catch (IOException e) {
            throw new APIException(e.getMessage(), "error");
        }
    }

    public DoubleVpnModel getDoubleVpn(String languages, String token) throws APIException {
        try {
            Call<DoubleVpnModel> call = requestContainer.getDoubleVpn(languages, token);
            Response<DoubleVpnModel> response = call.execute();
            if (!response.isSuccessful()) {
                APIError apiError = parseError(response);
                throw new APIException(apiError.getMessage(), Integer.toString(response.code()));
            } else {
                return response.body();
            }
        } catch (IOException e) {
            throw new APIException(e.getMessage(), "error");
        }
    }

    public IpInfo getIpAddress(String languages, String token) throws APIException {
        try {
            Call<IpInfo> ipInfo = requestContainer.getIP(languages, token);
            Response<IpInfo> response = ipInfo.execute();
            if (!response.isSuccessful()) {
                APIError apiError = parseError(response);
                throw new APIException(apiError.getMessage(), Integer.toString(response.code()));
            } else {
                return response.body();
            }
        } catch (IOException e) {
            throw new APIException(e.getMessage(), "error");
        }
    }

    /**
     * Parses errors in Responses.
     *
     * @return error object with a proper message inside.
     */
    public APIError parseError(Response<?> response) {
        // The converter comes from the same Retrofit instance, so error bodies are decoded with
        // the same Gson setup as normal responses.
        Converter<ResponseBody, APIError> converter = retrofit
                .responseBodyConverter(APIError.class, new Annotation[0]);

        APIError error;

        try {
            error = converter.convert(response.errorBody());
        } catch (IOException e) {
            // If reading or converting the error body throws an IOException, the caller still gets
            // an APIError, with this fixed message.
            return new APIError("Response parse error");
        }

        return error;
    }

    /**
     * Returns at once; the eviction happens later on the new thread.
     */
    public void clearConnectionPool() {
        new Thread() {
            @Override
            public void run() {
                // A Looper must exist on this thread before the no-arg Handler can bind to it.
                Looper.prepare();

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // evictAll closes and removes only idle pooled connections; quitting the
                        // looper afterwards lets loop() return.
                        httpClient.connectionPool().evictAll();
                        Looper.myLooper().quit();
                    }
                });

                // loop() is what runs the posted eviction, which then quits the loop, so the
                // thread ends.
                Looper.loop();
            }
        }.start();
    }

}
