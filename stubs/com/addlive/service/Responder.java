// Stand-in for the AddLive SDK's com.addlive.service.Responder: receives the result or the error
// of an AddLiveService call.
package com.addlive.service;

public interface Responder<T> {

    void resultHandler(T result);

    void errHandler(int errCode, String errMessage);
}
