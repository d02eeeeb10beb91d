/*
 * Retrofit service declaring two JSON feedback calls, each sending the caller's Authorization
 * header and emitting the parsed JsonObject reply through an RxJava Observable.
 */
package org.apache.cordova.ionic_inappbrowser;

import com.google.gson.JsonObject;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

interface IonicApps {

  @Headers("Content-Type: application/json")
  @POST("apps/feedback")
  Observable<JsonObject> submitFeedback(@Header("Authorization") String authorization, @Body JsonObject body, @Query("fields") String fields);

  /**
   * Sends changes to an existing feedback record, with the given id filling the {feedbackId} path
   * segment.
   */
  @Headers("Content-Type: application/json")
  @PATCH("apps/feedback/{feedbackId}")
  Observable<JsonObject> updateFeedback(@Header("Authorization") String authorization, @Body JsonObject body, @Path("feedbackId") String feedbackId);

}
