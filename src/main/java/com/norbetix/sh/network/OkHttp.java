/*
 * Sends every API request of the app. Each public method picks the resource URL and lays out its
 * form as alternating name and value strings, then hands them to post. post drops incomplete
 * pairs, adds the stored user's token and runs the call on the caller's thread. The Response comes
 * back unread, so the caller owns its body.
 */
package com.norbetix.sh.network;

import android.content.Context;

import com.google.gson.Gson;
import com.norbetix.sh.Utils;
import com.norbetix.sh.model.Client;
import com.norbetix.sh.model.LoginInfo;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One synchronous POST per call, to the NetAddress URL of the resource, with the action and the
 * fields as a form and the signed-in user's token in the "token" header. The callers run it on an
 * io thread and read the JSON body; an unreachable server throws IOException.
 */
public class OkHttp {
    /**
     * A single client shared by all calls, so its connection pool is reused instead of opening new
     * connections per request.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private Response post(Context context, String url, String... fields) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        // fields alternate name, value, name, value; the i + 1 bound skips a trailing name with no
        // value, so 5 fields give 2 pairs.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            // A pair is left out when its name is null or empty or its value is null, so optional
            // arguments passed as null (a page, an id) are not sent at all; an empty value is
            // still sent.
            if (fields[i] != null && !fields[i].isEmpty() && fields[i + 1] != null)
                form.add(fields[i], fields[i + 1]);
        }
        // The user is read again on every call, so a new sign-in takes effect on the next request;
        // with no user or no token the request goes without the header.
        LoginInfo.DataBean user = Utils.getUser(context);
        Request.Builder request = new Request.Builder().url(url).post(form.build());
        if (user != null && user.getToken() != null)
            request.header("token", user.getToken());
        // execute blocks until the reply arrives; a non-2xx status still returns a Response, and
        // only a failed connection throws.
        return client.newCall(request.build()).execute();
    }

    /** key names the one field that selects the clients: phone_type_id, client_type_id or phoned. */
    public Response getClient(Context context, String action, String key, String value, String page, String id) throws IOException {
        // A null page or id, or a null or empty key, is dropped by post rather than sent empty.
        return post(context, NetAddress.client, "action", action, key, value, "page", page, "id", id);
    }

    public Response addClient(Context context, Client.DataBean bean) throws IOException {
        return saveClient(context, "add", bean);
    }

    public Response editClient(Context context, Client.DataBean bean) throws IOException {
        return saveClient(context, "edit", bean);
    }

    /**
     * add and edit send the same fields; the numeric id and client_type_id become text through ""
     * +, and a null phone, name, prefix, suffix or notes leaves just that field out.
     */
    private Response saveClient(Context context, String action, Client.DataBean bean) throws IOException {
        return post(context, NetAddress.client, "action", action, "id", "" + bean.getId(), "phone", bean.getPhone(),
                "prefix", bean.getPrefix(), "name", bean.getName(), "suffix", bean.getSuffix(),
                "notes", bean.getNotes(), "client_type_id", "" + bean.getClient_type_id());
    }

    public Response deleteClient(Context context, String id) throws IOException {
        return post(context, NetAddress.client, "action", "delete", "id", id);
    }

    /** nums: the numbers joined with commas, "138...,139...". */
    public Response insertClient(Context context, String phoneTypeId, String nums) throws IOException {
        return post(context, NetAddress.client, "action", "insert", "phone_type_id", phoneTypeId, "nums", nums);
    }

    public Response searchClient(Context context, String text) throws IOException {
        return post(context, NetAddress.client, "action", "search", "text", text);
    }

    public Response countStatus(Context context, String phoneTypeId) throws IOException {
        return post(context, NetAddress.client, "action", "count", "phone_type_id", phoneTypeId);
    }

    public Response getClientType(Context context, String action, String id, String name, String sort) throws IOException {
        return post(context, NetAddress.clientType, "action", action, "id", id, "name", name, "sort", sort);
    }

    /** json: [{"id":..,"sort":..}, ...] */
    public Response sortClientType(Context context, String json) throws IOException {
        // The whole order travels as one JSON string in the data field.
        return post(context, NetAddress.clientType, "action", "sort", "data", json);
    }

    public Response getPhoneType(Context context, String action, String id, String name, String sort) throws IOException {
        return post(context, NetAddress.phoneType, "action", action, "id", id, "name", name, "sort", sort);
    }

    public Response getPhoneTypeSort(Context context, String json) throws IOException {
        return post(context, NetAddress.phoneType, "action", "sort", "data", json);
    }

    public Response getSmsExample(Context context, String action, String id, String message) throws IOException {
        return post(context, NetAddress.smsExample, "action", action, "id", id, "message", message);
    }

    public Response deleteSms(Context context, String id) throws IOException {
        return post(context, NetAddress.smsExample, "action", "delete", "id", id);
    }

    /** Reports a call of a client: duration "0" when it starts, its seconds when it ends. */
    public Response callLog(Context context, int clientId, String duration) throws IOException {
        // clientId is turned into text here, while duration is passed through as given.
        return post(context, NetAddress.callLog, "action", "add", "client_id", "" + clientId, "duration", duration);
    }

    public Response getCallLog(Context context) throws IOException {
        return post(context, NetAddress.callLog, "action", "get");
    }

    /** Asks the server to text a sign-in code to identify (the phone number). */
    public Response sendCode(Context context, String identify) throws IOException {
        // Unlike every other request, this one has no action field.
        return post(context, NetAddress.sms, "identify", identify);
    }

    public Response login(Context context, String identify, String code) throws IOException {
        return post(context, NetAddress.login, "action", "login", "identify", identify, "code", code);
    }

    public Response getProduct(Context context) throws IOException {
        return post(context, NetAddress.product, "action", "get");
    }
}
