/*
 * HTTP verbs that RequestBuilder takes as a request's default or overriding method.
 */
package app.net.request;

public enum HttpMethod {

  GET("GET"),
  PUT("PUT"),
  POST("POST"),
  DELETE("DELETE");

  HttpMethod(String method) {

  }
}
