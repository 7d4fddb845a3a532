// Stand-in for the Fyber SDK: a request error.
package com.fyber.requesters;

public enum RequestError {
    DEVICE_NOT_SUPPORTED
}
