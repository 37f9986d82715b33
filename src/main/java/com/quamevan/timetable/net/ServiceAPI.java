/*
 * The server's endpoints, one nested interface per call, relative to RetrofitHelper.baseUrl().
 * Replies are Result<T> (status 1 on success, 0 with msg otherwise) except the school list, the
 * captcha image and the update info. Bodies made by the callers (RequestBody) are JSON; map
 * parameters go as form fields.
 */
package com.quamevan.timetable.net;

import com.quamevan.timetable.database.Form;
import com.quamevan.timetable.net.bean.Result;
import com.quamevan.timetable.net.bean.School;
import com.quamevan.timetable.net.bean.User;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ServiceAPI {

    /** The form shared under a share code. */
    interface GetShareForm {
        @GET("share/form")
        Observable<Result<Form>> getForm(@Query("code") String code);
    }

    /** The captcha image of a school's system (url), fetched for the session id. */
    interface VerifyCode {
        @GET("import/captcha")
        Observable<ResponseBody> getCode(@Query("url") String url, @Query("code") String code, @Query("id") String id);
    }

    /** A student's timetable from a school's system: username, password, verify_code. */
    interface Import {
        @FormUrlEncoded
        @POST("import/account")
        Observable<Result<Form>> getForm(@Query("code") String code, @Query("id") String id, @FieldMap Map<String, String> params);
    }

    /** email, password. */
    interface Login {
        @FormUrlEncoded
        @POST("user/login")
        Observable<Result<User>> login(@FieldMap Map<String, String> params);
    }

    /** Sends a code to the email: op "0" register, "1" forgotten password. */
    interface Register {
        @FormUrlEncoded
        @POST("user/register")
        Observable<Result<Void>> register(@FieldMap Map<String, String> params);
    }

    /** op, email, code, password: creates the account or sets its new password. */
    interface VerifyEmail {
        @FormUrlEncoded
        @POST("user/verify")
        Observable<Result<Void>> verify(@FieldMap Map<String, String> params);
    }

    interface GetSchool {
        @GET("school/list")
        Observable<List<School>> getSchool();
    }

    /** A timetable page of a school's web system, read by the server. */
    interface ImportByHtml {
        @FormUrlEncoded
        @POST("import/html")
        Observable<Result<Form>> getForm(@Field("code") String code, @Field("html") String html);
    }

    /** JSON of Request<Form>. */
    interface Backup {
        @POST("backup/upload")
        Observable<Result<Void>> backup(@Body RequestBody body);
    }

    /** JSON of a Form; data is the share code. */
    interface GetShareCode {
        @POST("share/code")
        Observable<Result<String>> getCode(@Body RequestBody body);
    }

    /** JSON of Request<String> whose data is the form id of the backup. */
    interface DropBackup {
        @POST("backup/drop")
        Observable<Result<Void>> drop(@Body RequestBody body);
    }

    /** email, password: the account's backups. */
    interface Recovery {
        @FormUrlEncoded
        @POST("backup/list")
        Observable<Result<List<Form>>> recover(@FieldMap Map<String, String> params);
    }

    /** JSON with versionCode, versionName and log of the latest release. */
    interface Update {
        @GET("update")
        Observable<ResponseBody> update();
    }
}
