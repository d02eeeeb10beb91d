/*
 * Retrofit service that posts a JSON body with an Authorization header to auth/view and emits the
 * JSON reply through an Observable.
 */
package org.apache.cordova.ionic_inappbrowser;

import com.google.gson.JsonObject;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

interface IonicDash {

  @Headers("Content-Type: application/json")
  @POST("auth/view")
  Observable<JsonObject> getViewAppUserToken(@Header("Authorization") String authorization, @Body JsonObject body);

}
