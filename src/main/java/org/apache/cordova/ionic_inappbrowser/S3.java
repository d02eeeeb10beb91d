/*
 * Retrofit call that posts a raw screenshot body to the base URL itself and returns the unparsed
 * response.
 */
package org.apache.cordova.ionic_inappbrowser;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

interface S3 {
  @POST("./")
  Observable<ResponseBody> uploadScreenshot(@Body RequestBody body);
}
